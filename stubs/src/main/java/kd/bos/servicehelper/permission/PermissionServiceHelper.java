// Stand-in for the host platform's API (kd.bos.*): the permission service (orgs a user may use); plain behaviour for the runner and tests.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * The orgs the scenario grants (Host.permOrgs); when it grants none in particular (null),
 * every bos_org row in the store, with hasAllOrgPerm true.
 */
public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entity, String permItemId) {
        if (Host.permOrgs != null) {
            return new HasPermOrgResult(new ArrayList<>(Host.permOrgs), false);
        }
        List<Long> all = new ArrayList<>();
        for (DynamicObject org : Store.all("bos_org")) {
            all.add(org.getLong("id"));
        }
        return new HasPermOrgResult(all, true);
    }
}
