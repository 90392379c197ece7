package d3;

import b3.n_2;

import l3.l_2;
import l3.p_2;

import m3.i_2;

import org.jetbrains.annotations.NotNull;

public final class f_2 {
    /**
     * Builds a continuation from block and completion and resumes it once right away.
     */
    public static final <T> void a(@NotNull l_2<? super d_2<? super T>, ? extends Object> block,
            @NotNull d_2<? super T> completion) {
        i_2.e(block, "<this>");
        i_2.e(completion, "completion");
        d_2 continuation = e3.b_2.c(e3.b_2.a(block, completion));
        b3.h_2.a_2 resultCompanion = b3.h_2.d;
        continuation.resumeWith(b3.h_2.a(n_2.a));
    }

    /**
     * Same as a, but the block also gets receiver as its first argument.
     */
    public static final <R, T> void b(@NotNull p_2<? super R, ? super d_2<? super T>, ? extends Object> block, R receiver,
            @NotNull d_2<? super T> completion) {
        i_2.e(block, "<this>");
        i_2.e(completion, "completion");
        d_2 continuation = e3.b_2.c(e3.b_2.b(block, receiver, completion));
        b3.h_2.a_2 resultCompanion = b3.h_2.d;
        continuation.resumeWith(b3.h_2.a(n_2.a));
    }
}
