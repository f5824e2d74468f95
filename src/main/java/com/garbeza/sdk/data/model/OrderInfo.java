/*
 * Immutable description of one purchase, which the game builds and the SDK turns into form
 * parameters. GooglePayRequest and PayTypeRequest start from toParams, then add user_id, and
 * PayTypeRequest also adds pay_type.
 */
package com.garbeza.sdk.data.model;

import java.util.HashMap;
import java.util.Map;

public class OrderInfo {

    private final String orderId;
    private final String roleId;
    private final String zoneId;
    private final String goodsKey;
    private final String googleGoodsId;
    private final float amount;
    private final String goodsName;
    private final String currency;

    public OrderInfo(String orderId, String roleId, String zoneId, String goodsKey, String googleGoodsId,
                     float amount, String goodsName, String currency) {
        this.orderId = orderId;
        this.roleId = roleId;
        this.zoneId = zoneId;
        this.goodsKey = goodsKey;
        this.googleGoodsId = googleGoodsId;
        this.amount = amount;
        this.goodsName = goodsName;
        this.currency = currency;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getGoogleGoodsId() {
        return googleGoodsId;
    }

    /**
     * 下单请求的参数
     */
    public Map<String, String> toParams() {
        // Returns a new mutable HashMap on each call, so callers can add keys without affecting
        // the order or later calls.
        Map<String, String> params = new HashMap<>();
        params.put("order_id", orderId);
        params.put("role_id", roleId);
        params.put("zone_id", zoneId);
        params.put("goods_key", goodsKey);
        // The store product id goes out under the key product_id.
        params.put("product_id", googleGoodsId);
        // The float becomes text through String.valueOf; for example 4.99f gives "4.99" and 10f
        // gives "10.0".
        params.put("amount", String.valueOf(amount));
        params.put("goods_name", goodsName);
        params.put("currency", currency);
        return params;
    }
}
