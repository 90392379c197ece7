package app.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import org.jetbrains.annotations.NotNull;

import rng.BaseRandomProvider;

public final class ThreadLocalRandomProvider extends BaseRandomProvider
{
    @Override
    @NotNull
    public Random createRandom() {
        // The returned instance belongs to the calling thread and should not be handed to other
        // threads.
        ThreadLocalRandom random = ThreadLocalRandom.current();
        return random;
    }
}
