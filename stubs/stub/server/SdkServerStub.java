/*
 * Each request's JSON body is answered under a lock on the instance, so tests may change the
 * public flags and amountItems between calls. An unknown action gets a plain-text 404, and each
 * withdraw/record page holds up to 20 records, newest first.
 */
package stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the SDK's server, which is not here: a small HTTP server on this machine's loopback
 * for one user. Each action is answered as {"code":…,"msg":…,"data":…} from what is posted and
 * from the user's state kept here: balance, level, satisfaction, rewards granted, the residue of
 * each withdraw item, the withdraw records and whether WeChat is bound.
 * Run alone: java stub.server.SdkServerStub [port]
 */
public class SdkServerStub {

    /**
     * The port of the address in the manifest's SDK_SERVER setting.
     */
    public static final int PORT = 18765;
    private static final int PAGE_SIZE = 20;

    // The init flags.
    public boolean acceptDegree;
    public boolean attr = true;
    public boolean realAttr = true;
    public boolean coopChannel;
    public boolean insertion = true;
    public int withdrawSatisfied = 50;

    private BigDecimal balance = BigDecimal.ZERO;
    private int satisfied;
    private int granted;
    private boolean bound;
    public final List<JSONObject> amountItems = new ArrayList<>();
    private final List<JSONObject> ballItems = new ArrayList<>();
    private final List<JSONObject> records = new ArrayList<>();
    private HttpServer server;

    public SdkServerStub() {
        amountItems.add(item(1, "0.3", 1, 0, 1, ""));
        amountItems.add(item(2, "1", 1, 2, 1, ""));
        amountItems.add(item(3, "5", 2, 5, 99, ""));
        amountItems.add(item(4, "20", 2, 10, 99, "用户等级达到10级即可提现"));
        int[][] balls = {{101, 80, 0, 1, 0}, {102, 130, 0, 1, 1}, {103, 160, 31, 2, 0}, {104, 200, 32, 2, 0}, {105, 225, 33, 2, 0}, {106, 250, 34, 2, 0}};
        String[] ballAmounts = {"0.3", "0.5", "25", "50", "100", "200"};
        for (int i = 0; i < balls.length; i++) {
            JSONObject ball = item(balls[i][0], ballAmounts[i], balls[i][3], balls[i][2], 1, "满意度达到" + balls[i][1] + "即可提现");
            ball.put("spTotalGates", balls[i][1]);
            ball.put("daysUp", balls[i][4]);
            ballItems.add(ball);
        }
    }

    private static JSONObject item(int id, String balance, int type, int totalLevel, int residue, String tipBar1) {
        JSONObject item = new JSONObject();
        item.put("id", id);
        item.put("balance", balance);
        item.put("type", type);
        item.put("totalLevel", totalLevel);
        item.put("residue", residue);
        item.put("tipBar1", tipBar1);
        return item;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        new SdkServerStub().start(port);
        System.out.println("SDK server stand-in on http://127.0.0.1:" + port + "/");
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().substring(1);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        JSONObject params = JSON.parseObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
        JSONObject reply;
        synchronized (this) {
            reply = answer(action, params == null ? new JSONObject() : params);
        }
        byte[] bytes = (reply == null ? "unknown action " + action : reply.toJSONString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Money as the server writes it, two decimals. */
    private static String money(BigDecimal value) {
        return value.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    private int level() {
        return 1 + granted / 2;
    }

    private JSONObject answer(String action, JSONObject params) {
        JSONObject data = new JSONObject();
        switch (action) {
            case "base/init/config":
                data.put("acceptDegree", acceptDegree);
                data.put("attr", attr);
                data.put("realAttr", realAttr);
                data.put("coopChannel", coopChannel);
                data.put("insertion", insertion);
                data.put("withdrawSatisfied", withdrawSatisfied);
                return reply(0, "", data);
            case "user/account":
                data.put("balance", money(balance));
                return reply(0, "", data);
            case "user/bindWx":
                if (params.getString("code") == null || params.getString("code").isEmpty()) {
                    return reply(100011, "微信授权失败", null);
                }
                bound = true;
                return reply(0, "绑定成功", null);
            case "mk/sell/rewardV1": {
                // Rewards are granted in order: the questionId must be the next one.
                if (params.getIntValue("questionId") != granted + 1) {
                    return reply(100010, "该奖励已领取", null);
                }
                BigDecimal amount = new BigDecimal(granted == 0 ? "0.3" : "0.1");
                granted++;
                balance = balance.add(amount);
                data.put("amount", money(amount));
                data.put("balance", money(balance));
                data.put("level", level());
                return reply(0, "", data);
            }
            case "mk/update/showV1":
            case "mk/update/rewardV1": {
                int type = params.getIntValue("type");
                BigDecimal amount = new BigDecimal("0.05").multiply(BigDecimal.valueOf(type));
                int satReward = 10 * type;
                data.put("amount", money(amount));
                data.put("satReward", String.valueOf(satReward));
                if (action.endsWith("rewardV1")) {
                    balance = balance.add(amount);
                    satisfied += satReward;
                    data.put("balance", money(balance));
                    data.put("satBalance", String.valueOf(satisfied));
                    data.put("level", level());
                }
                return reply(0, "", data);
            }
            case "withdraw/config/v5":
                data.put("withdrawConfigs", amountItems);
                data.put("level", level());
                data.put("tipBarList", new String[]{"1.每个账号每日可提现一次", "2.提现将在1-3个工作日内到账"});
                return reply(0, "", data);
            case "mk/rewardExplain/v2": {
                JSONObject explain = new JSONObject();
                explain.put("level", level());
                explain.put("withdrawConfigs", ballItems);
                data.put("xiGuaExplainV3", explain);
                return reply(0, "", data);
            }
            case "withdraw":
                return withdraw(params.getIntValue("n"));
            case "withdraw/record": {
                int from = Math.min(params.getIntValue("page") * PAGE_SIZE, records.size());
                return reply(0, "", records.subList(from, Math.min(from + PAGE_SIZE, records.size())));
            }
            default:
                return null;
        }
    }

    private JSONObject withdraw(int id) {
        JSONObject item = null;
        for (JSONObject candidate : amountItems) {
            item = candidate.getIntValue("id") == id ? candidate : item;
        }
        for (JSONObject candidate : ballItems) {
            item = candidate.getIntValue("id") == id ? candidate : item;
        }
        if (item == null) {
            return reply(100002, "提现额度未开启", null);
        }
        if (!bound) {
            return reply(100007, "请先绑定微信", null);
        }
        BigDecimal amount = new BigDecimal(item.getString("balance"));
        boolean usedUp = item.getIntValue("residue") <= 0;
        if (usedUp || balance.compareTo(amount) < 0) {
            String why = usedUp ? "您已领取该福利" : "余额不足，无法提现";
            record(amount, "提现失败", why);
            return reply(usedUp ? 100008 : 100005, why, null);
        }
        balance = balance.subtract(amount);
        item.put("residue", item.getIntValue("residue") - 1);
        // Large amounts wait for a review before they are paid.
        boolean review = amount.compareTo(new BigDecimal("20")) >= 0;
        record(amount, review ? "提现审核中" : "提现成功", review ? "大额提现需审核，请耐心等待" : "已打款到你的微信零钱");
        return reply(0, review ? "提现申请已提交，审核中" : "提现成功", null);
    }

    private void record(BigDecimal amount, String msg, String info) {
        JSONObject record = new JSONObject();
        record.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        record.put("amount", money(amount));
        record.put("msg", msg);
        record.put("info", info);
        records.add(0, record);
    }

    private static JSONObject reply(int code, String msg, Object data) {
        JSONObject reply = new JSONObject();
        reply.put("code", code);
        reply.put("msg", msg);
        reply.put("data", data);
        return reply;
    }
}
