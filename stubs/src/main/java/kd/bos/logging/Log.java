// Stand-in for the host platform's API (kd.bos.*): a logger.
package kd.bos.logging;

public interface Log {
    void info(String message);
}
