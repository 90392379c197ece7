package lorvevel.command;

import com.lorvevel.liblogger.LorvevelLogger;

import link.Transport;

/**
 * Base of the link drivers (SPP, GATT): parse opens the link, getLength initializes it, close
 * closes it, reset and start3 start and stop the check for a connectable device, process writes.
 * Subclasses may replace the shared logger.
 */
public abstract class DeviceCommand {

    public LorvevelLogger logger = LorvevelLogger.getInstance();

    public abstract int close();

    public abstract int getLength();

    final public void setLogger(LorvevelLogger logger) {
        this.logger = logger;
    }

    abstract public void reset();
    abstract public void start3();
    abstract public int process(byte[] bytes);

    public abstract int parse(Transport transport);
}
