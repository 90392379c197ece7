package channel;

import org.jetbrains.annotations.Nullable;

import util.x_2;

public abstract class ReceiveElement extends y3.m_2 {
    @Nullable
    public abstract x_2 tryResumeReceive(@Nullable y3.m_2.b_2 otherOp);

    @Nullable
    public abstract Object getResult();

    public abstract void resumeReceiveClosed();

    public void onCancel() {
    }


}
