/*
 * Gives Kotlin's AbstractPlatformRandom a java.util.Random backed by ThreadLocalRandom. getImpl
 * returns the generator of whichever thread calls it.
 */
package app.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import org.jetbrains.annotations.NotNull;

import kotlin.random.AbstractPlatformRandom;

public final class ThreadLocalRandomProvider extends AbstractPlatformRandom
{
    @Override
    @NotNull
    public Random getImpl() {
        return ThreadLocalRandom.current();
    }
}
