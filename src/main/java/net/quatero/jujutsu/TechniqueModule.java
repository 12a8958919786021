package net.quatero.jujutsu;

/** Boot hook for a technique module. */
public interface TechniqueModule {
    /**
     * A module's setup entry point; no context is passed in or returned.
     */
    void init();
}
