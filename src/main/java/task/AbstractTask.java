package task;

/** The base of the command tasks (app.command2.BaseCommand); its one subclass uses no member of it. */
public abstract class AbstractTask {
}
