package app.command2;

import host.BtLinkSession;

import task.AbstractTask;

/**
 * Base for commands; adds nothing beyond AbstractTask.
 */
public abstract class BaseCommand extends AbstractTask {
    public BaseCommand() {
    }

    // The session is accepted but not kept.
    public BaseCommand(BtLinkSession session) {
        // Only delegates to the no-argument constructor.
        this();
    }
}
