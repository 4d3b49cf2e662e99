/*
 * Runs order-status queries against the stub payment server and maps each callback to a short
 * string. query wraps queryOrderStatus and polls until a callback fires. preOrder makes an order
 * the server knows by submitting a web-channel pre-order. The single test walks one server through
 * unknown, unpaid, paid, failed and unreachable cases, then checks that an upload made while the
 * server is down stays in the local queue.
 */
package com.transsion.manager;

import static com.transsion.TestHost.initSmsBilling;
import static com.transsion.TestHost.server;
import static com.transsion.TestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.transsion.manager.entity.OrderEntity;
import com.transsion.manager.inter.OrderQueryCallBack;
import com.transsion.manager.statistics.OrderStats;
import com.transsion.pay.PayManager;
import com.transsion.proxy.bean.PayRequest;
import com.transsion.proxy.channel.ChannelCallback;
import com.transsion.proxy.channel.paynicornh5.PreOrderRequester;
import com.transsion.queue.database.local.QueueDbManager;
import com.transsion.queue.database.local.model.TaskRecord;
import com.transsion.stub.PaymentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OrderQueryTest {

    private static String query(String orderNum) {
        OrderEntity order = new OrderEntity();
        order.orderNum = orderNum;
        // An array cell, because the anonymous callback can only capture an effectively final
        // variable.
        String[] answer = {null};
        AriesPayManager.getsInstance().queryOrderStatus(order, new OrderQueryCallBack() {
            @Override
            public void onSucess(OrderEntity o) {
                // Success and fail carry the server's status, so paid (1) and failed (-1) can be
                // told apart.
                answer[0] = "success " + o.orderStatus;
            }

            @Override
            public void onFail(OrderEntity o) {
                answer[0] = "fail " + o.orderStatus;
            }

            @Override
            public void onPaying(OrderEntity o) {
                answer[0] = "paying " + o.orderStatus;
            }

            @Override
            public void notExit(OrderEntity o) {
                answer[0] = "not there";
            }

            @Override
            public void netError() {
                answer[0] = "net error";
            }
        });
        // The callback arrives on another thread, so the answer is polled.
        waitUntil(() -> answer[0] != null);
        return answer[0];
    }

    /** An order the server has seen: a web channel pre-order for it. */
    private static String preOrder() {
        PayRequest request = new PayRequest();
        request.amount = 100;
        // OrderStats creates the statistics and its orderNum, which is the number later queried.
        request.statistics = OrderStats.createOrder("1001", "2001", "key-1001", 100, "{}", "id");
        boolean[] done = {false};
        new PreOrderRequester().submitPreOrder(request, "2.0.03.00", new ChannelCallback<String>() {
            @Override
            public void onSuccess(String response) {
                done[0] = true;
            }

            @Override
            public void onFailure(int code, String msg) {
            }
        });
        // Waits for the server to accept the pre-order; a failure would leave the wait running.
        waitUntil(() -> done[0]);
        return request.statistics.orderNum;
    }

    @Test
    public void theServersOrderStatusDecidesTheAnswer() throws Exception {
        // Sets up billing against the stub server before any query.
        initSmsBilling();
        // An order number the server never saw gives notExit.
        assertEquals("not there", query("1"));

        String unpaid = preOrder();
        // A fresh pre-order is still paying, with status 0.
        assertEquals("paying 0", query(unpaid));

        server().markPaid(unpaid);
        assertEquals("success 1", query(unpaid));

        String failed = "2";
        // Uploading a status for an unseen number makes the server record it with status -1; the
        // wait polls until it has.
        PayManager.getInstance().uploadPaymentStatus(failed);
        waitUntil(() -> server().order(failed) != null && server().order(failed).optInt("orderStatus") == -1);
        assertEquals("fail -1", query(failed));

        // With the server stopped, the query fails on the network rather than on the order.
        PaymentServer.stop();
        assertEquals("net error", query(unpaid));
        // An upload that can't reach the server stays in the queue.
        PayManager.getInstance().uploadPaymentStatus("3");
        // Waits for the statistics log line that ends the upload attempt. The queued record whose
        // body still names order 3 shows the failed upload was kept.
        waitUntil(() -> ShadowLog.getLogsForTag("TranssionStatistics").toString().contains("upload complete11"));
        assertTrue(QueueDbManager.getInstance().queryAll(TaskRecord.class).stream().anyMatch(r -> r.body.contains("\"3\"")));
    }
}
