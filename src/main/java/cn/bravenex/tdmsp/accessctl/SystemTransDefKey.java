/*
 * Enum holding the single key SYS_MEMBER_ACL_TACTIC_CTR.
 */
package cn.bravenex.tdmsp.accessctl;

public enum SystemTransDefKey {
    SYS_MEMBER_ACL_TACTIC_CTR
}
