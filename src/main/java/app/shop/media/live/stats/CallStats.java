/*
 * Holds the call-wide figures from the engine's stats callbacks on top of the per-uid video and
 * quality fields of StatsData. Each setter only stores a value, so setters can run in any order
 * and as often as stats arrive. toString appends these figures as extra lines below the base
 * overlay text.
 */
package app.shop.media.live.stats;

import java.util.Locale;

/**
 * Call-wide stats, kept under uid 0 (the local user).
 */
public class CallStats extends StatsData {
    private int lastmileDelay;
    private int txVideoKbps;
    private int rxVideoKbps;
    private int txAudioKbps;
    private int rxAudioKbps;
    /**
     * CPU loads are shown as percentages with one decimal place, so 12.34 prints as 12.3%.
     */
    private double cpuAppUsage;
    private double cpuTotalUsage;
    private int txPacketLoss;
    private int rxPacketLoss;

    public void setLastmileDelay(int lastmileDelay) {
        this.lastmileDelay = lastmileDelay;
    }

    public void setTxVideoKbps(int txVideoKbps) {
        this.txVideoKbps = txVideoKbps;
    }

    public void setRxVideoKbps(int rxVideoKbps) {
        this.rxVideoKbps = rxVideoKbps;
    }

    public void setTxAudioKbps(int txAudioKbps) {
        this.txAudioKbps = txAudioKbps;
    }

    public void setRxAudioKbps(int rxAudioKbps) {
        this.rxAudioKbps = rxAudioKbps;
    }

    public void setCpuAppUsage(double cpuAppUsage) {
        this.cpuAppUsage = cpuAppUsage;
    }

    public void setCpuTotalUsage(double cpuTotalUsage) {
        this.cpuTotalUsage = cpuTotalUsage;
    }

    public void setTxPacketLoss(int txPacketLoss) {
        this.txPacketLoss = txPacketLoss;
    }

    public void setRxPacketLoss(int rxPacketLoss) {
        this.rxPacketLoss = rxPacketLoss;
    }

    @Override
    public String toString() {
        // Locale.US keeps a dot as the decimal separator whatever the device locale. Each %%
        // prints a literal percent sign, so a txPacketLoss of 5 reads as 5%.
        return super.toString() + String.format(Locale.US,
                "\nLast mile delay: %dms\nVideo tx/rx: %d / %d kbps\nAudio tx/rx: %d / %d kbps"
                        + "\nCPU app/total: %.1f%% / %.1f%%\nLoss tx/rx: %d%% / %d%%",
                lastmileDelay, txVideoKbps, rxVideoKbps, txAudioKbps, rxAudioKbps,
                cpuAppUsage, cpuTotalUsage, txPacketLoss, rxPacketLoss);
    }
}
