package channel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import util.x_2;
import util.m_2;

public interface SendElement<E> {


    @Nullable
    x_2 tryResumeSend(E element, @Nullable m_2.b_2 prepareOp);


    public void resumeSend(E element);

    @NotNull
    Object resumeToken();


}
