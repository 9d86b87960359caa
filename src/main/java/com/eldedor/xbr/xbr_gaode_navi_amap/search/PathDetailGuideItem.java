/*
 * Turns walking-route instruction lines into items that know their own length, whether they end in
 * a turn, a curve or the destination, and whether they are a short connector into a road.
 * parseList or parse must run first; the announce builders then read only those fields and
 * fullText. Callers pass the distance left and, where there is one, the next step, so a segment
 * with no turn of its own can preview the next one. resolveIconTypeForAnnounce picks an icon code
 * from the finished text and falls back to the parsed iconType. sumLengths totals the parsed
 * lengths.
 */
package com.eldedor.xbr.xbr_gaode_navi_amap.search;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PathDetailGuideItem {

    /** 距转向点 ≤ 该值 → 播「现在 + 转向」 */
    public static final int TURN_NOW_REMAIN = 20;
    public static final int INTERNAL_PRIMARY_TURN_NOW = TURN_NOW_REMAIN;
    public static final int INTERNAL_PRIMARY_AHEAD_STEP = 20;
    /** 预告转向点距离（米） */
    public static final int PREVIEW_TURN_REMAIN = 50;
    /** 预告 ±容差（米） */
    public static final int PREVIEW_TURN_TRIGGER_TOLERANCE = 5;

    /**
     * Only the first 行走/步行N米 match is used, e.g. 沿XX路行走120米 gives 120; a digit run beyond int
     * range makes Integer.parseInt throw NumberFormatException.
     */
    private static final Pattern LENGTH_PATTERN =
            Pattern.compile("(?:行走|步行)(\\d+)米");

    /**
     * Starts empty rather than null, so the indexOf/contains helpers never see null; parse always
     * overwrites it.
     */
    public String fullText = "";
    /** 本段末尾转向类型 */
    public int iconType = 9;
    /** 从文案「行走/步行X米」解析出的本段里程 */
    public int length;
    /**
     * isCurve is set for a curve phrase not preceded by 米，经过; that preceded form sets turnAtEnd
     * instead. Both use icon 4 for left and 5 for right.
     */
    public boolean isCurve;
    public boolean isDeparture;
    public boolean isArrivalPoi;
    public boolean turnAtEnd;
    public boolean isRoadEnterConnector;
    public boolean isInternalRoad;
    public boolean endsAtTrafficLight;
    public boolean startsAfterTrafficLight;
    public int sourceStepIndex = -1;

    /**
     * A null list gives an empty list; null or blank lines are dropped, so output positions can
     * differ from input positions.
     */
    public static List<PathDetailGuideItem> parseList(List<String> raw) {
        List<PathDetailGuideItem> out = new ArrayList<>();
        if (raw == null) {
            return out;
        }
        for (String line : raw) {
            if (line == null || line.trim().isEmpty()) {
                continue;
            }
            out.add(parse(line.trim()));
        }
        return out;
    }

    /**
     * Departure and 到达-with-space lines return at once, so they keep length 0 and are never
     * connectors.
     */
    public static PathDetailGuideItem parse(String line) {
        PathDetailGuideItem it = new PathDetailGuideItem();
        it.fullText = line;
        if (line.startsWith("从当前位置")) {
            it.isDeparture = true;
            it.iconType = 9;
            return it;
        }
        if (line.startsWith("到达 ")) {
            it.isArrivalPoi = true;
            it.iconType = 15;
            return it;
        }
        Matcher m = LENGTH_PATTERN.matcher(line);
        if (m.find()) {
            it.length = Integer.parseInt(m.group(1));
        }
        // 「X米，经过向左/右弯道」：本段末尾转向
        boolean fixedLeft = line.contains("米，经过向左弯道");
        boolean fixedRight = line.contains("米，经过向右弯道");
        if (fixedLeft) {
            it.turnAtEnd = true;
            it.iconType = 4;
        } else if (fixedRight) {
            it.turnAtEnd = true;
            it.iconType = 5;
        } else if (line.contains("向左弯道")) {
            it.isCurve = true;
            it.iconType = 4;
        } else if (line.contains("向右弯道")) {
            it.isCurve = true;
            it.iconType = 5;
        } else if (line.contains("，左转") || line.endsWith("左转")) {
            it.turnAtEnd = true;
            it.iconType = 2;
        } else if (line.contains("，右转") || line.endsWith("右转")) {
            it.turnAtEnd = true;
            it.iconType = 3;
        } else if (line.contains("米左转")) {
            it.turnAtEnd = true;
            it.iconType = 2;
        } else if (line.contains("米右转")) {
            it.turnAtEnd = true;
            it.iconType = 3;
        } else if (line.contains("到达目的地")) {
            it.iconType = 15;
        } else {
            it.iconType = 9;
        }
        // 非转向、非弯道且含「，进入」的短段(≤45m)视为进入道路的衔接段
        if (!it.turnAtEnd && !it.isCurve && line.contains("，进入")
                && it.length > 0 && it.length <= 45) {
            it.isRoadEnterConnector = true;
        }
        return it;
    }

    /**
     * 播报文案。
     *
     * @param turnRemainMeters 当前位置到转向点的剩余距离（米）
     */
    public String buildAnnounce(int turnRemainMeters) {
        return buildAnnounce(turnRemainMeters, null);
    }

    /** 带下一 step：本段无转向时可借用下一段的转向 */
    public String buildAnnounce(int turnRemainMeters, PathDetailGuideItem nextRouteStep) {
        return buildAnnounce(turnRemainMeters, nextRouteStep, TURN_NOW_REMAIN);
    }

    /**
     * @param turnNowRemainMeters 到转向点距离 ≤ 此值时播「现在+转向」
     */
    public String buildAnnounce(int turnRemainMeters, PathDetailGuideItem nextRouteStep, int turnNowRemainMeters) {
        return buildAnnounce(turnRemainMeters, nextRouteStep, -1, -1, turnNowRemainMeters);
    }

    public String buildAnnounce(int turnRemainMeters, PathDetailGuideItem nextRouteStep,
            int nextStepTurnRemainMeters, int nextNextStepTurnRemainMeters) {
        return buildAnnounce(turnRemainMeters, nextRouteStep, nextStepTurnRemainMeters,
                nextNextStepTurnRemainMeters, TURN_NOW_REMAIN);
    }

    /**
     * turnNowRemainMeters of zero or less falls back to 20. Example: a turnAtEnd line ending in
     * 米左转 with length 80 and 15 m left resolves 左转, distToTurn is 15, and the result is 现在左转 plus
     * any ，进入 suffix.
     */
    public String buildAnnounce(int turnRemainMeters, PathDetailGuideItem nextRouteStep,
            int nextStepTurnRemainMeters, int nextNextStepTurnRemainMeters,
            int turnNowRemainMeters) {
        if (isDeparture) {
            return fullText;
        }
        if (isArrivalPoi) {
            return fullText;
        }
        if (isRoadEnterConnector) {
            return buildEnterRoadAnnounce(Math.max(1, turnRemainMeters));
        }
        String planned = resolveAnnounceManeuver(nextRouteStep, turnRemainMeters);
        if (planned != null) {
            int distToTurn = resolveDistanceToTurn(turnRemainMeters, nextRouteStep);
            // The smaller distance decides the suffix, so when a next-step turn is borrowed the
            // road name can still be added while this segment's own remainder is within 50 m.
            String enterSuffix = getEnterRoadSuffix(Math.min(turnRemainMeters, distToTurn));
            if (distToTurn <= (turnNowRemainMeters <= 0 ? TURN_NOW_REMAIN : turnNowRemainMeters)
                    && isTurnManeuver(planned)) {
                return "现在" + planned + enterSuffix;
            }
            // The floor of 1 keeps the text from reading 前方0米.
            int dist = Math.max(1, distToTurn);
            return "前方" + dist + "米" + planned + enterSuffix;
        }
        int dist = Math.max(1, turnRemainMeters);
        return buildStraightHint(dist);
    }

    /**
     * substring(enterIdx + 1) drops the full-width comma, giving e.g. 前方30米进入XX路; without ，进入 it
     * falls back to a straight hint.
     */
    private String buildEnterRoadAnnounce(int turnRemainMeters) {
        int enterIdx = fullText.indexOf("，进入");
        if (enterIdx >= 0) {
            return "前方" + turnRemainMeters + "米" + fullText.substring(enterIdx + 1);
        }
        return buildStraightHint(turnRemainMeters);
    }

    private boolean hasAlongRoad() {
        return fullText.indexOf("沿") >= 0;
    }

    /** 距转向点 ≤50m 时在转向播报后追加「，进入道路名」 */
    private String getEnterRoadSuffix(int turnRemainMeters) {
        if (turnRemainMeters > PREVIEW_TURN_REMAIN) {
            return "";
        }
        int enterIdx = fullText.indexOf("，进入");
        if (enterIdx >= 0) {
            return fullText.substring(enterIdx);
        }
        return "";
    }

    /**
     * Own curves and destination lines always return their maneuver. An own end turn on a 沿 line
     * waits until 55 m. Other end turns are silenced only when both the remaining distance and the
     * segment length exceed 55. Example: 60 m left with length 80 gives null, so buildAnnounce
     * falls back to a straight hint; 60 m left with length 50 returns the turn.
     */
    private String resolveAnnounceManeuver(PathDetailGuideItem nextRouteStep, int turnRemainMeters) {
        if (isRoadEnterConnector) {
            return null;
        }
        String own = getManeuverText();
        boolean internalEndTurn = (isCurve && own != null)
                || (fullText.contains("到达目的地") && own != null);
        if (internalEndTurn) {
            return own;
        }
        if (turnAtEnd && own != null) {
            if (hasAlongRoad()) {
                // 沿道路的末端转向：仅在 55m 以内播报
                if (turnRemainMeters <= 55) {
                    return own;
                }
                return null;
            }
            // 非「沿…」的末端转向：剩余距离与本段里程都超过 55m 时不播
            if (turnRemainMeters > 55 && length > 55) {
                return null;
            }
            return own;
        }
        // Borrowing from the next step happens only within 50 m and never from a connector; the
        // next step's getManeuverText may itself be null.
        if (nextRouteStep != null && !nextRouteStep.isRoadEnterConnector) {
            if (hasAlongRoad()) {
                if (turnRemainMeters <= PREVIEW_TURN_REMAIN) {
                    return nextRouteStep.getManeuverText();
                }
                return null;
            }
            if (turnRemainMeters <= PREVIEW_TURN_REMAIN) {
                return nextRouteStep.getManeuverText();
            }
        }
        return null;
    }

    /**
     * Curves are reported as plain 左转/右转. The final comma check catches lines where ，左转 appears
     * mid-sentence rather than at the end.
     */
    public String getManeuverText() {
        if (fullText.contains("向左弯道")) {
            return "左转";
        }
        if (fullText.contains("向右弯道")) {
            return "右转";
        }
        if (fullText.contains("到达目的地")) {
            return "到达目的地";
        }
        if (fullText.endsWith("左转") || fullText.contains("米左转")) {
            return "左转";
        }
        if (fullText.endsWith("右转") || fullText.contains("米右转")) {
            return "右转";
        }
        int idx = fullText.indexOf('，');
        if (idx >= 0) {
            String rest = fullText.substring(idx + 1);
            if (rest.startsWith("左转")) {
                return "左转";
            }
            if (rest.startsWith("右转")) {
                return "右转";
            }
        }
        return null;
    }

    /** 从「目的地在道路xx边」解析侧向，如「左」「右」；无则返回空串 */
    public String getDestinationSideFromDetail() {
        String marker = "目的地在道路";
        int pos = fullText.indexOf(marker);
        if (pos < 0) {
            return "";
        }
        String tail = fullText.substring(pos + marker.length()).trim();
        int comma = tail.indexOf('，');
        if (comma >= 0) {
            tail = tail.substring(0, comma).trim();
        }
        comma = tail.indexOf(',');
        if (comma >= 0) {
            tail = tail.substring(0, comma).trim();
        }
        return tail;
    }

    private static boolean isTurnManeuver(String maneuver) {
        return maneuver != null && (maneuver.contains("左转") || maneuver.contains("右转"));
    }

    /**
     * When this segment has no own turn, curve or 「沿」, a turn or the destination in the next step lies at that step's
     * far end. For example, 30 m remaining plus a next length of 40 gives 70. A next length of 0
     * (not parsed) adds nothing, and the result is never negative.
     */
    private int resolveDistanceToTurn(int turnRemainMeters, PathDetailGuideItem nextRouteStep) {
        if (isCurve || turnAtEnd) {
            return Math.max(0, turnRemainMeters);
        }
        if (hasAlongRoad()) {
            return Math.max(0, turnRemainMeters);
        }
        if (nextRouteStep != null && !nextRouteStep.isRoadEnterConnector) {
            // getManeuverText also maps a next-step curve to 左转/右转, so a curve ahead is extended
            // by its length too.
            String nextManeuver = nextRouteStep.getManeuverText();
            if (isTurnManeuver(nextManeuver) || "到达目的地".equals(nextManeuver)) {
                int dist = Math.max(0, turnRemainMeters);
                if (nextRouteStep.length > 0) {
                    dist += nextRouteStep.length;
                }
                return dist;
            }
        }
        return Math.max(0, turnRemainMeters);
    }

    public String buildStraightAnnounce(int meters) {
        return buildStraightHint(Math.max(1, meters));
    }

    /**
     * Example with meters 80: 沿XX路行走120米 becomes 沿XX路直行80米; 向东行走120米 becomes 向东行走80米; anything
     * else becomes 直行80米. The 沿 branch needs 行走 after 沿, so a 步行 line drops through.
     */
    private String buildStraightHint(int meters) {
        int sanMaoIdx = fullText.indexOf("沿");
        if (sanMaoIdx >= 0) {
            int xingZouIdx = fullText.indexOf("行走", sanMaoIdx);
            if (xingZouIdx > sanMaoIdx) {
                return "沿" + fullText.substring(sanMaoIdx + 1, xingZouIdx) + "直行" + meters + "米";
            }
        }
        if (fullText.startsWith("向")) {
            int xingZouIdx = fullText.indexOf("行走");
            if (xingZouIdx > 0) {
                return fullText.substring(0, xingZouIdx) + "行走" + meters + "米";
            }
        }
        return "直行" + meters + "米";
    }

    /**
     * 按播报文案确定图标；文案无转向信息时借用下一段的图标。
     *
     * @param announce 播报文案
     * @param segment  当前 detail 条目
     * @param nextRoute 下一段
     */
    public static int resolveIconTypeForAnnounce(String announce, PathDetailGuideItem segment,
            PathDetailGuideItem nextRoute) {
        if (announce == null || announce.isEmpty()) {
            return 9;
        }
        if (announce.contains("到达目的地") || announce.contains("步行导航结束")) {
            return 15;
        }
        if (announce.contains("左转")) {
            return 2;
        }
        if (announce.contains("右转")) {
            return 3;
        }
        if (announce.contains("直行") || announce.contains("进入")) {
            return 9;
        }
        if (segment != null && nextRoute != null) {
            return segment.resolveAnnounceIconType(nextRoute);
        }
        return 9;
    }

    /**
     * A connector always gives 9; otherwise a 9 borrows the next step's code when that code is not
     * 9.
     */
    public int resolveAnnounceIconType(PathDetailGuideItem nextRoute) {
        if (isRoadEnterConnector) {
            return 9;
        }
        if (iconType == 9 && nextRoute != null && nextRoute.iconType != 9) {
            return nextRoute.iconType;
        }
        return iconType;
    }

    /**
     * Departure and arrival items and lengths of zero or less add nothing, so an empty or null
     * list sums to 0.
     */
    public static int sumLengths(List<PathDetailGuideItem> items) {
        if (items == null) {
            return 0;
        }
        int sum = 0;
        for (PathDetailGuideItem it : items) {
            if (it.isDeparture || it.isArrivalPoi) {
                continue;
            }
            if (it.length > 0) {
                sum += it.length;
            }
        }
        return sum;
    }

    /**
     * 终点接近时按剩余距离输出提示：转向段在阈值内播「现在+转向」，
     * 含「到达目的地」的段只保留前半句并替换行走距离。
     */
    public String buildEndApproachAnnounce(int turnRemainMeters, int turnNowRemainMeters) {
        if (isDeparture || isArrivalPoi) {
            return "";
        }
        int dist = Math.max(1, turnRemainMeters);
        int turnNow = turnNowRemainMeters <= 0 ? TURN_NOW_REMAIN : turnNowRemainMeters;
        String maneuver = getManeuverText();
        // 「向…行走」且末端转向：距点超过阈值按行走播报，阈值内再「现在左转/右转」
        if (fullText.startsWith("向") && fullText.contains("行走")
                && (turnAtEnd || isCurve) && maneuver != null && isTurnManeuver(maneuver)) {
            if (dist <= turnNow) {
                return "现在" + maneuver;
            }
            return buildStraightHint(dist);
        }
        if ((turnAtEnd || isCurve) && maneuver != null && isTurnManeuver(maneuver)) {
            if (dist <= turnNow) {
                return "现在" + maneuver;
            }
            if (fullText.startsWith("向")) {
                return buildStraightHint(dist);
            }
            return "前方" + dist + "米" + maneuver;
        }
        if (fullText.contains("到达目的地")) {
            int arriveIdx = fullText.indexOf("，到达目的地");
            if (arriveIdx < 0) {
                arriveIdx = fullText.indexOf(",到达目的地");
            }
            // Requires text before the comma. Example: 沿XX路行走120米，到达目的地 with 40 m left gives
            // 沿XX路行走40米.
            if (arriveIdx > 0) {
                String walk = fullText.substring(0, arriveIdx);
                return walk.replaceFirst("行走\\d+米", "行走" + dist + "米");
            }
        }
        return buildStraightHint(dist);
    }
}
