/*
 * Immutable role snapshot that the game passes to YXBTrackUtil.trackRole; every field, including
 * both levels, is kept as a string exactly as given.
 */
package com.garbeza.sdk.data.model;

public class RoleInfo {

    private final String roleId;
    private final String roleName;
    private final String zoneId;
    private final String roleLevel;
    private final String zoneName;
    private final String roleVipLevel;

    /**
     * The parameter order differs from RoleInfoRequest.submit, which takes zone name before role
     * level, so pass values by name when forwarding them.
     */
    public RoleInfo(String roleId, String roleName, String zoneId, String roleLevel,
                    String zoneName, String roleVipLevel) {
        this.roleId = roleId;
        this.roleName = roleName;
        this.zoneId = zoneId;
        this.roleLevel = roleLevel;
        this.zoneName = zoneName;
        this.roleVipLevel = roleVipLevel;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getZoneId() {
        return zoneId;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public String getZoneName() {
        return zoneName;
    }

    public String getRoleVipLevel() {
        return roleVipLevel;
    }
}
