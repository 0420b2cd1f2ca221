// Stand-in for the platform's metadata service helper.
package kd.bos.servicehelper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Metadata;

public class MetadataServiceHelper {
    public static DynamicObjectType getDataEntityType(String entityNumber) {
        return Metadata.type(entityNumber);
    }
}
