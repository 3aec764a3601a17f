/*
 * Selects the language of log and chat messages.
 */
package com.gmail.elvaleehdj;

public enum Language 
{
    ENGLISH,
    ESPAÑOL
}
