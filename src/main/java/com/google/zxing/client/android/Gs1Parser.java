package com.google.zxing.client.android;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * GS1 결과에 대해서는 문자열로 넘겨 줌
 * "{01}09501101530003{17}150821{10}ABC1" => { 01: 09501101530003, 17: 150821, 10: ABC1 }
 * 실제로는 GS 로 구분되거나 이와같이 넘어옴
 */
public class Gs1Parser {

    /**
     * 기본 파서: GS(\u001D)로 구분된 segment를 AI 기준으로 파싱
     */
    public static Map<String, String> parse(String data) {
        // Each GS-separated segment starts with a two-digit AI. Fixed-length AIs ignore any extra
        // characters, so "0109501101530003" followed by "17150821" in one segment yields only 01.
        // Unknown AIs are skipped. A repeated AI overwrites its value but keeps its first
        // position.
        Map<String, String> result = new LinkedHashMap<>();
        if (data == null) return result;

        // The regex escape matches the GS character (0x1D). Trailing empty segments are dropped by
        // split.
        String[] segments = data.split("\\u001D");

        for (String seg : segments) {
            if (seg.length() < 2) continue;

            String ai = seg.substring(0, 2);

            switch (ai) {
                case "01": // GTIN: 14자리
                    if (seg.length() >= 16) result.put("01", seg.substring(2, 16));
                    break;
                case "17": // 유효기간: 6자리
                    if (seg.length() >= 8) result.put("17", seg.substring(2, 8));
                    break;
                case "10": // LOT: 가변길이
                    result.put("10", seg.substring(2));
                    break;
                case "21": // 시리얼: 가변길이
                    result.put("21", seg.substring(2));
                    break;
            }
        }

        return result;
    }

    /**
     * 순차 파서: 구분자 없이 이어진 데이터를 앞에서부터 AI 단위로 차례로 해석
     */
    public static Map<String, String> parseGs1Sequential(String data) {
        // Reads AIs back to back with no separators. "0109501101530003171508211OABC1" style input
        // with "10ABC1" at the end yields 01, 17 and 10. A fixed field that runs short, or an
        // unknown AI, returns what was parsed so far.
        Map<String, String> result = new LinkedHashMap<>();
        if (data == null) return result;

        int i = 0;

        while (i + 2 <= data.length()) {
            String ai = data.substring(i, i + 2);
            i += 2;

            switch (ai) {
                case "01": // GTIN: 14자리 고정
                    if (i + 14 <= data.length()) {
                        result.put("01", data.substring(i, i + 14));
                        i += 14;
                    } else {
                        // 데이터 부족
                        return result;
                    }
                    break;

                case "17": // 유효기간: 6자리 고정
                    if (i + 6 <= data.length()) {
                        result.put("17", data.substring(i, i + 6));
                        i += 6;
                    } else {
                        return result;
                    }
                    break;

                case "10": // LOT: 가변길이
                    // 바로 뒤에 "21" 또는 "17"이 오면 빈 값으로 두고 다음 AI로 진행
                    if (i + 2 <= data.length()) {
                        String nextAi = data.substring(i, i + 2);
                        // "1021SN5" gives 10 = "" and 21 = "SN5". The break leaves only the
                        // switch, so the loop reads the next AI.
                        if (nextAi.equals("21") || nextAi.equals("17")) {
                            result.put("10", "");
                            break;
                        }
                    }
                    // 그 외에는 나머지 전부를 LOT 로 보고 종료
                    result.put("10", data.substring(i));
                    return result;

                case "21": // 시리얼: 가변길이 (마지막 필드, 나머지 전부)
                    result.put("21", data.substring(i));
                    // Serial takes the rest of the input, and moving i to the end stops the loop.
                    i = data.length();
                    break;

                default:
                    // 알 수 없는 AI → 여기서 GS1 해석 중단
                    return result;
            }
        }

        return result;
    }

}
