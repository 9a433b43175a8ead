/*
 * Holds one player's counters for one rotating objective and the epoch-millisecond moment they
 * roll over. The constructor normalizes loaded or fresh values, the service changes progress, the
 * claimed flag and the reset time in place, and the repository reads the accessors back when it
 * writes to disk.
 */
package com.galdalio.modules.dynamic;

import java.util.Locale;

/**
 * One player's progress on one {@link DynamicQuestTemplate}. The reset time is
 * stored on the row alongside the progress.
 */
public final class DynamicQuestAssignment {
    private final String templateId;
    private final String bucket;
    private final int target;
    private long resetAt;
    private int progress;
    private boolean claimed;

    public DynamicQuestAssignment(String templateId, String bucket, int target, long resetAt, int progress, boolean claimed) {
        // Trimmed and lower-cased so it compares equal to the normalized template ids the service
        // looks up.
        this.templateId = templateId == null ? "" : templateId.trim().toLowerCase(Locale.ROOT);
        this.bucket = bucket == null ? "daily" : bucket;
        this.target = Math.max(1, target);
        this.resetAt = resetAt;
        this.progress = Math.max(0, progress);
        this.claimed = claimed;
    }

    public String templateId() { return templateId; }

    public String bucket() { return bucket; }

    public int target() { return target; }

    public long resetAt() { return resetAt; }

    public void setResetAt(long resetAt) { this.resetAt = resetAt; }

    public int progress() { return progress; }

    /**
     * Caps the shown value at the target, so a progress of 13 against a target of 10 displays as
     * 10.
     */
    public int clampedProgress() { return Math.min(progress, target); }

    /**
     * Progress may pass the target but never drops below zero: with target 10, adding 5 to 8
     * stores 13, and adding -5 to 3 stores 0.
     */
    public void add(int amount) { progress = Math.max(0, progress + amount); }

    public boolean completed() { return progress >= target; }

    public boolean claimed() { return claimed; }

    public void setClaimed(boolean claimed) { this.claimed = claimed; }

    /** Resets the counters for a new window, keeping the template binding. */
    public void restart(long nextResetAt) {
        this.progress = 0;
        this.claimed = false;
        this.resetAt = nextResetAt;
    }
}
