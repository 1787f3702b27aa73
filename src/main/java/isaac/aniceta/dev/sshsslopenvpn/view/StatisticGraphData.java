package isaac.aniceta.dev.sshsslopenvpn.view;

import android.os.SystemClock;

/**
 * The connection's time, kept for the whole process.
 */
public class StatisticGraphData {

    private static final StatisticGraphData statisticData = new StatisticGraphData();
    private final DataTransferStats dataTransferStats = new DataTransferStats();

    public static StatisticGraphData getStatisticData() {
        return statisticData;
    }

    public DataTransferStats getDataTransferStats() {
        return dataTransferStats;
    }

    public static class DataTransferStats {

        private long connectedSince = -1;

        public synchronized void startConnected() {
            connectedSince = SystemClock.elapsedRealtime();
        }

        public synchronized void stop() {
            connectedSince = -1;
        }

        public synchronized boolean isConnected() {
            return connectedSince >= 0;
        }

        /**
         * Milliseconds since startConnected.
         */
        public synchronized long getElapsedTime() {
            return isConnected() ? SystemClock.elapsedRealtime() - connectedSince : 0;
        }

        public String elapsedTimeToDisplay(long elapsed) {
            long seconds = elapsed / 1000;
            return String.format("%02dh:%02dm:%02ds", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
    }
}
