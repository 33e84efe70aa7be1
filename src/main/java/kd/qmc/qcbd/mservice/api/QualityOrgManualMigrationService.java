/*
 * Contract that migrates only the quality groups whose ids are passed in.
 */
package kd.qmc.qcbd.mservice.api;

import java.util.List;

/**
 * 质检业务组手动迁移服务
 */
public interface QualityOrgManualMigrationService {

    void migration(List<Long> qualityIdList);
}
