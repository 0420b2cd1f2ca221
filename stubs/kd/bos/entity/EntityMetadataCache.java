// Stand-in for the platform's entity metadata cache.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Metadata;

public class EntityMetadataCache {
    public static DynamicObjectType getDataEntityType(String entityNumber) {
        return Metadata.type(entityNumber);
    }
}
