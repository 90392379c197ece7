package lorvevel.command;

import com.lorvevel.liblogger.LorvevelLogger;

import link.Transport;

/**
 * Base of the link drivers (SPP, GATT): open opens the link, init initializes it, close closes
 * it, startCheckConnectable and stopCheckConnectable start and stop the check for a connectable
 * device, write writes.
 * Subclasses may replace the shared logger.
 */
public abstract class DeviceCommand {

    public LorvevelLogger logger = LorvevelLogger.getInstance();

    public abstract int close();

    public abstract int init();

    final public void setLogger(LorvevelLogger logger) {
        this.logger = logger;
    }

    abstract public void startCheckConnectable();
    abstract public void stopCheckConnectable();
    abstract public int write(byte[] bytes);

    public abstract int open(Transport transport);
}
