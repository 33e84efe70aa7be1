package kd.bos.service.upgrade;

import java.util.Map;

/**
 * Stand-in for the platform: a service that the upgrade runner calls.
 */
public interface IUpgradeService {

    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);

    default UpgradeResult executeStd() {
        return new UpgradeResult();
    }

    default UpgradeResult executeAccurate(Map<String, Object> params) {
        return new UpgradeResult();
    }
}
