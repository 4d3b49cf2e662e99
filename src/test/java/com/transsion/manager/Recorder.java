/*
 * Records each answer a payment gives its caller as one string, in the order heard, so tests can
 * compare answers and order numbers as plain text.
 */
package com.transsion.manager;

import com.transsion.manager.entity.OrderEntity;
import com.transsion.manager.inter.RequestDataCallBack;

import java.util.ArrayList;
import java.util.List;

/**
 * A host app's payment callback that notes each answer as "success <order> <tag>", "paying" or
 * "fail <code>".
 */
public class Recorder implements RequestDataCallBack {
    /**
     * Public so tests read it directly; while it is empty no answer has come yet, which tests poll
     * for with waitUntil.
     */
    public final List<String> answers = new ArrayList<>();

    @Override
    public void sendSmsSuccess(OrderEntity entity) {
        answers.add("success " + entity.orderNum + " " + entity.tag);
    }

    @Override
    public void onPaying(OrderEntity entity) {
        answers.add("paying");
    }

    @Override
    public void payFail(int payResult) {
        answers.add("fail " + payResult);
    }
}
