package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * Stand-in for the platform: entity metadata (see EntityMetadataCache).
 */
public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entity) {
        return EntityMetadataCache.getDataEntityType(entity);
    }
}
