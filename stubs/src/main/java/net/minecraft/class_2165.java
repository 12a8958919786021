// Stand-in for Minecraft's CommandOutput (net.minecraft.server.command.CommandOutput), for the build and the start example: where a command's messages go.
package net.minecraft;

public interface class_2165 {
    /** Prints to standard output, as the dedicated server's console does. */
    class_2165 CONSOLE = message -> System.out.println(message.getString());
    class_2165 DUMMY = message -> { };

    void method_43496(class_2561 message);
}
