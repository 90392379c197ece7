package model;

/** The step of the partition-table update engine that an error or a stage belongs to. */
public enum FotaStage {
    None,
    Unknown,
    Cancel,
    GetBatery,
    GetRofsVersion,
    GetEraseStatus,
    ErasePartition,
    WriteFlash,
    ComparePartition,
    TwsGetEraseStatus,
    TwsErasePartition,
    TwsWriteFlash
}
