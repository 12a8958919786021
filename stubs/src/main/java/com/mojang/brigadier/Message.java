// Stand-in for Brigadier's Message (com.mojang.brigadier.Message): text carried by command errors.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
