package net.quatero.skill;

import java.util.Set;

/**
 * 試験用のギミック無効化スイッチ。{@code -Dhakari.skillBreak=ward,reach} のようにカンマ区切りで指定したキー
 * （または {@code all}）だけ on になる。
 */
public final class SkillBreak {

    private SkillBreak() {
    }

    /**
     * Read once at class load. Keys match exactly with no trimming, and a repeated key counts
     * once.
     */
    private static final Set<String> BREAK = Set.copyOf(java.util.Arrays.asList(System.getProperty("quatero.skillBreak", "").split(",")));

    /** 指定ギミックが on か（{@code -Dhakari.skillBreak} にカンマ区切りで含まれるか）。 */
    public static boolean on(String gimmick) {
        return !BREAK.isEmpty() && (BREAK.contains("all") || BREAK.contains(gimmick));
    }
}
