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
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.Host;

/**
 * The jobs of 002, each run through the host stand-in as a user types them.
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

    /** Each row of table top as "user kills deaths", in the order of user. */
    private List<String> sqliteRows() throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + server.resolve("plugins/TopKills/SQLiteDatabase.db"))) {
            ResultSet res = c.createStatement().executeQuery("SELECT * FROM top ORDER BY user");
            while (res.next()) {
                rows.add(res.getString("user") + " " + res.getInt("kills") + " " + res.getInt("deaths"));
            }
        }
        return rows;
    }

    @Test
    void enableWritesConfigOpensSqliteAndAnswersTop() throws Exception {
        String out = run("Steve /top 5");
        assertTrue(Files.readString(server.resolve("plugins/TopKills/config.yml")).contains("USEMySQL: false"));
        assertTrue(out.contains("[TopKills] Escuchas habilitadas!") && out.contains("[TopKills] Habilitando comandos..."), out);
        assertTrue(out.contains("[INFO] Ejecutando consulta...\n[INFO] Disabling"), out);
        assertFalse(out.contains("Error") || out.contains("Metrics"), out);
        assertEquals(List.of(), sqliteRows());
    }

    @Test
    void joinAddsOneRowOnly() throws Exception {
        String out = run("join Steve", "join Steve");
        assertEquals(1, out.split("Se crearon los datos de usuario para Steve", -1).length - 1, out);
        assertEquals(List.of("Steve 0 0"), sqliteRows());
    }

    @Test
    void deathsByPlayerAndByAnythingElse() throws Exception {
        String out = run("join Steve", "join Alex", "Steve /top 5", "kill Steve Alex", "die Steve", "Steve /top 1");
        assertTrue(out.contains("[to Steve] §b#1 Steve con 1 asesinatos.\n[INFO] Disabling"), out);
        assertEquals(List.of("Alex 0 1", "Steve 1 1"), sqliteRows());
    }

    @Test
    void killsRankingGivesAtMostNLinesAndAtMost15() throws Exception {
        List<String> lines = new ArrayList<>();
        for (int i = 1; i <= 16; i++) {
            lines.add("join P" + i);
        }
        lines.addAll(List.of("kill P1 P2", "kill P1 P3", "kill P3 P2", "P1 /top 2"));
        String out = run(lines.toArray(new String[0]));
        assertTrue(out.contains("[to P1] §b#1 P1 con 2 asesinatos.\n[to P1] §b#2 P3 con 1 asesinatos.\n[INFO] Disabling"), out);

        out = run("P1 /top 20");
        assertEquals(15, out.lines().filter(line -> line.startsWith("[to P1] ")).count(), out);
    }

    @Test
    void topAloneGivesPluginInfo() throws Exception {
        String out = run("Alex /top");
        assertTrue(out.contains("[to Alex] Plugin: §bTopKills§f Versión: §b1.0§f. Autores: §b[elvaleehdj]§f."), out);
    }

    @Test
    void mistakesGetTheirMessages() throws Exception {
        String out = run("Steve /top x", "Steve /top 1 2", "/top 5");
        assertTrue(out.contains("[to Steve] x no es un número\n[to Steve] /top <cantidad>\n"), out);
        assertTrue(out.contains("[to Steve] Faltan o sobran argumentos.\n[to Steve] /top <cantidad>\n"), out);
        assertTrue(out.contains("[INFO] §cEste comando solo puede ser ejecutado por usuarios.\n[INFO] /top <cantidad>\n"), out);
    }

    @Test
    void stopDisablesAndCountsStayForTheNextStart() throws Exception {
        String out = run("join Steve", "join Bob", "kill Steve Bob", "stop", "join Alex");
        assertTrue(out.endsWith("[INFO] [TopKills] Plugin deshabilitado.\n"), out);
        assertFalse(out.contains("Alex"), out);

        out = run("Steve /top 1");
        assertTrue(out.contains("[to Steve] §b#1 Steve con 1 asesinatos.\n[INFO] Disabling TopKills v1.0\n[INFO] [TopKills] Plugin deshabilitado.\n"), out);
    }

    @Test
    void mySqlModeRunsAgainstTheLocalServer() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:mysql://localhost:3306/test", "root", "")) {
            c.createStatement().executeUpdate("DROP TABLE IF EXISTS top");
        }
        Files.createDirectories(server.resolve("plugins/TopKills"));
        Files.writeString(server.resolve("plugins/TopKills/config.yml"),
                "USEMySQL: true\nIP: localhost\nPORT: 3306\nDATABASE: test\nUSER: root\nPASSWORD: ''\n");
        String out = run("join Steve", "join Alex", "join Alex", "kill Steve Alex", "kill Steve Alex", "die Steve", "Steve /top 5");
        assertTrue(out.contains("[to Steve] §b#1 Steve con 2 asesinatos.\n[to Steve] §b#2 Alex con 0 asesinatos.\n"), out);
        assertFalse(Files.exists(server.resolve("plugins/TopKills/SQLiteDatabase.db")));
        try (Connection c = DriverManager.getConnection("jdbc:mysql://localhost:3306/test", "root", "")) {
            ResultSet res = c.createStatement().executeQuery("SELECT SUM(deaths) FROM top");
            assertTrue(res.next());
            assertEquals(3, res.getInt(1));
        }
    }
}
