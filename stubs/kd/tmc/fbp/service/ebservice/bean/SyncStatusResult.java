// Stand-in for the framework's bank-link result of a submit-style service.
package kd.tmc.fbp.service.ebservice.bean;

import kd.tmc.fbp.service.ebservice.data.EBResult;

public class SyncStatusResult extends EBResult {
}
