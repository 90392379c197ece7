package lorvevel.command;

import com.lorvevel.liblogger.LorvevelLogger;

import link.Transport;

/**
 * Base for device commands: subclasses supply status, length, reset, processing and parsing, and
 * may replace the shared logger.
 */
public abstract class DeviceCommand {

    public LorvevelLogger logger = LorvevelLogger.getInstance();

    public abstract int getStatus();

    public abstract int getLength();

    final public void setLogger(LorvevelLogger logger) {
        this.logger = logger;
    }

    abstract public void reset();
    abstract public void start3();
    abstract public int process(byte[] bytes);

    public abstract int parse(Transport transport);
}
