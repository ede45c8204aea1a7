/*
 * Holds an endpoint's user token policy, an id plus a token type that defaults to Anonymous when
 * none is given.
 */
package com.calnovex.opcua;

/**
 * 端点用户身份令牌策略。
 *
 * <p>描述端点支持的认证方式:策略 ID 与令牌类型(为 null 时默认 Anonymous)。
 */
public final class UserTokenPolicy {

    public final String policyId;
    public final Enums.UserTokenType tokenType;

    public UserTokenPolicy(String policyId, Enums.UserTokenType tokenType) {
        this.policyId = policyId;
        // Replacing null here means getTokenType and toString never see a null type.
        this.tokenType = tokenType != null ? tokenType : Enums.UserTokenType.Anonymous;
    }

    public String getPolicyId() { return policyId; }
    public Enums.UserTokenType getTokenType() { return tokenType; }

    @Override
    public String toString() { return tokenType + ":" + policyId; }
}
