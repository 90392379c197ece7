package fota.event;

/**
 * Events that move the LE Audio update state machine from one state to the next.
 */
public enum FotaEvent {
    Initialize,
    AgentQuery,
    AgentFota,
    PartnerConnect,
    PartnerQuery,
    PartnerFota,
    AgentDisconnect,
    PartnerDisconnect,
    AgentReconnect,
    Commit,
    Finish
}
