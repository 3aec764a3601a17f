package com.gmail.elvaleehdj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.Host;

/**
 * The jobs of 001, each run through the host stand-in as a user types them.
 */
class KLMainTest {
    @TempDir
    Path server;

    private String run(String... lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Host.run(new File("target/classes"), server.toFile(), new StringReader(String.join("\n", lines)),
                new PrintStream(out, true, StandardCharsets.UTF_8));
        return out.toString(StandardCharsets.UTF_8);
    }

    private void config(String settings) throws Exception {
        Files.createDirectories(server.resolve("plugins/TopKills"));
        Files.writeString(server.resolve("plugins/TopKills/config.yml"), settings);
    }

    private static long messagesTo(String name, String out) {
        return out.lines().filter(line -> line.startsWith("[to " + name + "] ")).count();
    }

    @Test
    void enableWritesConfigOpensSqliteAndUseEnglishPicksTheLanguage() throws Exception {
        String out = run("op Steve", "Steve /top asesinatos 5");
        assertTrue(Files.readString(server.resolve("plugins/TopKills/config.yml")).contains("UseEnglish: false"));
        assertTrue(Files.exists(server.resolve("plugins/TopKills/SQLiteDatabase.db")));
        assertTrue(out.contains("[TopKills] Habilitando Metrics...\n[INFO] [TopKills] Habilitando comandos..."), out);
        assertFalse(out.contains("Error"), out);

        config("UseEnglish: true\n");
        out = run("join Steve", "op Steve", "Steve /top kills 5");
        assertTrue(out.contains("[TopKills] Plugin enabled.") && out.contains("[TopKills] Enabled Metrics..."), out);
        assertTrue(out.contains("[to Steve] §b#1 Steve with 0 kills."), out);
    }

    @Test
    void joinAddsOneRowOnly() throws Exception {
        String out = run("join Steve", "join Steve", "op Steve", "Steve /top muertes 5");
        assertEquals(1, out.split("Se crearon los datos de usuario para Steve", -1).length - 1, out);
        assertTrue(out.contains("[to Steve] §b#1 Steve con 0 muertes."), out);
        assertEquals(1, messagesTo("Steve", out), out);
    }

    @Test
    void deathByPlayerCountsVictimDeathAndKillerKill() throws Exception {
        String out = run("join Steve", "join Alex", "op Steve", "Steve /top asesinatos 5", "Steve /top muertes 5",
                "kill Steve Alex", "Steve /top asesinatos 1", "Steve /top muertes 1");
        assertTrue(out.endsWith("[to Steve] §b#1 Steve con 1 asesinatos.\n[INFO] Ejecutando consulta...\n"
                + "[to Steve] §b#1 Alex con 1 muertes.\n[INFO] Disabling TopKills v1.1\n[INFO] [TopKills] Plugin deshabilitado.\n"), out);
    }

    @Test
    void otherDeathCountsOnlyTheVictimsDeath() throws Exception {
        String out = run("join Steve", "op Steve", "Steve /top asesinatos 5", "die Steve",
                "Steve /top asesinatos 5", "Steve /top muertes 5");
        assertEquals(2, out.split("#1 Steve con 0 asesinatos.", -1).length - 1, out);
        assertTrue(out.contains("[to Steve] §b#1 Steve con 1 muertes."), out);
    }

    @Test
    void killsRankingInEnglishGivesAtMostNLinesAndAtMost15() throws Exception {
        config("UseEnglish: true\n");
        List<String> lines = new ArrayList<>();
        for (int i = 1; i <= 16; i++) {
            lines.add("join P" + i);
        }
        lines.addAll(List.of("kill P1 P2", "kill P1 P3", "kill P3 P2", "op P1", "P1 /top kills 2"));
        String out = run(lines.toArray(new String[0]));
        assertTrue(out.contains("[to P1] §b#1 P1 with 2 kills.\n[to P1] §b#2 P3 with 1 kills.\n[INFO] Disabling"), out);

        out = run("op P1", "P1 /top kills 20", "P1 /top asesinatos 2");
        assertEquals(15 + 1, messagesTo("P1", out), out);
        assertTrue(out.contains("[to P1] §cTYPE ERROR!"), out);
    }

    @Test
    void deathsRankingInEnglish() throws Exception {
        config("UseEnglish: true\n");
        String out = run("join Steve", "join Alex", "kill Steve Alex", "die Alex", "die Steve", "op Steve", "Steve /top deaths 5");
        assertTrue(out.contains("[to Steve] §b#1 Alex with 2 deaths.\n[to Steve] §b#2 Steve with 1 deaths.\n"), out);
    }

    @Test
    void topAloneGivesPluginInfo() throws Exception {
        String out = run("op Steve", "Steve /top");
        assertTrue(out.contains("[to Steve] Plugin: §bTopKills§f Versión: §b1.1§f. Autores: §b[elvaleehdj]§f."), out);
    }

    @Test
    void mistakesGetTheirMessages() throws Exception {
        String usage = "/top <tipo|type> <cantidad|amount>\n";
        String out = run("join Steve", "op Steve", "Steve /top asesinatos x", "Steve /top tipo 5", "Steve /top asesinatos",
                "/top", "Alex /top");
        assertTrue(out.contains("[to Steve] x no es un número.\n[to Steve] " + usage), out);
        assertTrue(out.contains("[to Steve] §cERROR DE TIPO!§a Tipos disponibles: §eAsesinatos y muertes§a.\n[to Steve] §cFaltan"), out);
        assertTrue(out.contains("[to Steve] §cFaltan o sobran argumentos. Uso: /top <tipo> <cantidad>\n[to Steve] " + usage), out);
        assertTrue(out.contains("[INFO] Este comando solo puede ser ejecutado por usuarios.\n[INFO] " + usage), out);
        assertTrue(out.contains("[to Alex] §cNo tienes permisos para ejecutar este comando!\n[to Alex] " + usage), out);
    }

    @Test
    void stopDisablesAndCountsStayForTheNextStart() throws Exception {
        String out = run("join Steve", "join Bob", "kill Steve Bob", "stop", "join Alex");
        assertTrue(out.endsWith("[INFO] [TopKills] Plugin deshabilitado.\n"), out);
        assertFalse(out.contains("Alex"), out);

        out = run("op Steve", "Steve /top asesinatos 1");
        assertTrue(out.contains("[to Steve] §b#1 Steve con 1 asesinatos.\n[INFO] Disabling TopKills v1.1\n[INFO] [TopKills] Plugin deshabilitado.\n"), out);
    }

    @Test
    void mySqlModeRunsAgainstTheLocalServer() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:mysql://localhost:3306/test", "root", "")) {
            c.createStatement().executeUpdate("DROP TABLE IF EXISTS top");
        }
        config("USEMySQL: true\nIP: localhost\nPORT: 3306\nDATABASE: test\nUSER: root\nPASSWORD: ''\n");
        String out = run("join Steve", "join Alex", "join Alex", "kill Steve Alex", "kill Steve Alex", "die Steve", "op Steve",
                "Steve /top asesinatos 1", "Steve /top muertes 5");
        assertTrue(out.contains("[to Steve] §b#1 Steve con 2 asesinatos.\n[INFO] Ejecutando consulta...\n"
                + "[to Steve] §b#1 Alex con 2 muertes.\n[to Steve] §b#2 Steve con 1 muertes.\n"), out);
        assertFalse(Files.exists(server.resolve("plugins/TopKills/SQLiteDatabase.db")));
    }

    @Test
    void aDatabaseThatCannotBeReachedIsLoggedAndEnableGoesOn() throws Exception {
        config("USEMySQL: true\nIP: localhost\nPORT: 1\n");
        String out = run("op Steve", "Steve /top");
        assertTrue(out.contains("[SEVERE] [TopKills] Error al conectar con la base de datos: "), out);
        assertTrue(out.contains("[to Steve] Plugin: §bTopKills"), out);
    }
}
