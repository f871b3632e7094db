/*
 * Turns a numeric error code into display text by mapping it to a string index and fetching that
 * string with SettingsStore.getString. The switch works in two ways. Most codes set an index and
 * reach one plain lookup at the end. Grouped codes and any unknown code return at once with a
 * shared string plus an "(errorCode=N)" suffix, so the exact code stays visible. Several codes
 * share one index, and no state is kept between calls, so every int input gets an answer.
 */
package com.netease.rpmms;

public class ErrorMessages {
    /**
     * Codes without a case reach the default branch instead of throwing. For example, 2008 sets
     * index 9 and returns SettingsStore.getString(9) unchanged. 9999 has no case and returns
     * getString(753) + "(errorCode=9999)".
     */
    public static String getErrorMessage(final int code) {
        // Every case that ends in break assigns this. The branches that return directly never read
        // it, which satisfies Java's definite-assignment rule for the final lookup without an
        // initial value.
        int index;
        switch (code) {
            // Each label is a distinct constant, so case order does not affect the result. Codes
            // are laid out roughly in ascending value.
            case 10: {
                index = 720;
                break;
            }
            // These thirteen codes share index 560 and return with the code appended. 5051, 6200
            // and 6201 further down reach the same index 560 through the plain lookup, so they
            // yield the text without a suffix.
            case 201:
            case 211:
            case 321:
            case 400:
            case 401:
            case 409:
            case 410:
            case 417:
            case 419:
            case 9401:
            case 9410:
            case 9501:
            case 9510: {
                return SettingsStore.getString(560) + "(errorCode=" + code + ")";
            }
            // 402 has its own string at 721 and is not in the suffixed group above, so its message
            // carries no code.
            case 402: {
                index = 721;
                break;
            }
            // 403 and 7403 share index 262, so editing that string changes both messages. 7403
            // otherwise sits among the 74xx codes below.
            case 403:
            case 7403: {
                index = 262;
                break;
            }
            // These seven codes use string 722 with the suffix. For example, 414 returns
            // getString(722) + "(errorCode=414)".
            case 404:
            case 414:
            case 623:
            case 624:
            case 7502:
            case 9500:
            case 9503: {
                return SettingsStore.getString(722) + "(errorCode=" + code + ")";
            }
            case 405: {
                index = 723;
                break;
            }
            case 412: {
                index = 724;
                break;
            }
            // 413 reads the same index 722 as the group above but breaks instead of returning, so
            // getString(722) comes back without the "(errorCode=413)" suffix. Moving it into that
            // group would change its output.
            case 413: {
                index = 722;
                break;
            }
            case 415: {
                index = 725;
                break;
            }
            case 416: {
                index = 726;
                break;
            }
            case 500: {
                index = 729;
                break;
            }
            // This group of seventeen codes is the largest, and all of them share string 728 with
            // the suffix appended. The very large values are ordinary int constants and match like
            // any other label.
            case 503:
            case 510:
            case 600:
            case 601:
            case 603:
            case 606:
            case 625:
            case 16777216:
            case 16777316:
            case 33554432:
            case 50331648:
            case 67108864:
            case 83886080:
            case 100663296:
            case 117440512:
            case 134217728:
            case 150994944: {
                return SettingsStore.getString(728) + "(errorCode=" + code + ")";
            }
            // 550 through 555 map one-to-one onto indexes 732 through 737, each without the
            // suffix.
            case 550: {
                index = 732;
                break;
            }
            case 551: {
                index = 733;
                break;
            }
            case 552: {
                index = 734;
                break;
            }
            case 553: {
                index = 735;
                break;
            }
            case 554: {
                index = 736;
                break;
            }
            case 555: {
                index = 737;
                break;
            }
            case 602: {
                index = 727;
                break;
            }
            // 604 reuses index 736, the same string as 554, so both codes show identical text.
            case 604: {
                index = 736;
                break;
            }
            case 605: {
                index = 730;
                break;
            }
            // 620, 621 and 622 collapse to index 731. 623 and 624 belong to the suffixed 722 group
            // and 625 to the suffixed 728 group, so neighbouring codes differ in whether the code
            // is shown.
            case 620:
            case 621:
            case 622: {
                index = 731;
                break;
            }
            // 650 through 654 run onto 738 through 742. 655 to 658 have no case and fall to the
            // default, and 659 resumes at 743.
            case 650: {
                index = 738;
                break;
            }
            case 651: {
                index = 739;
                break;
            }
            case 652: {
                index = 740;
                break;
            }
            case 653: {
                index = 741;
                break;
            }
            case 654: {
                index = 742;
                break;
            }
            case 659: {
                index = 743;
                break;
            }
            case 660: {
                index = 744;
                break;
            }
            case 670: {
                index = 745;
                break;
            }
            case 671: {
                index = 746;
                break;
            }
            case 1000: {
                index = 747;
                break;
            }
            case 1001: {
                index = 748;
                break;
            }
            // 1002, 1004 and 1005 share 749, while 1003 between them has its own index 750.
            case 1002:
            case 1004:
            case 1005: {
                index = 749;
                break;
            }
            case 1003: {
                index = 750;
                break;
            }
            case 1006: {
                index = 751;
                break;
            }
            // From 2001 on, the indexes drop into a low range. 2001 to 2004 share 4, and 2005
            // shares 6 with 2023.
            case 2001:
            case 2002:
            case 2003:
            case 2004: {
                index = 4;
                break;
            }
            case 2005:
            case 2023: {
                index = 6;
                break;
            }
            case 2006:
            case 2007: {
                index = 8;
                break;
            }
            case 2008: {
                index = 9;
                break;
            }
            case 2009: {
                index = 10;
                break;
            }
            case 2010: {
                index = 13;
                break;
            }
            case 2011: {
                index = 14;
                break;
            }
            case 2012: {
                index = 15;
                break;
            }
            case 2013: {
                index = 16;
                break;
            }
            case 2014: {
                index = 17;
                break;
            }
            case 2015: {
                index = 18;
                break;
            }
            // 2016 has no case, so it gets the default string 753 with its code appended, as do
            // 2020 to 2022.
            case 2017: {
                index = 20;
                break;
            }
            case 2018: {
                index = 21;
                break;
            }
            case 2019: {
                index = 22;
                break;
            }
            // 2024 maps to 119 rather than continuing the small sequence, since 2023 was already
            // grouped with 2005.
            case 2024: {
                index = 119;
                break;
            }
            case 2051: {
                index = 27;
                break;
            }
            case 2052: {
                index = 28;
                break;
            }
            case 2053: {
                index = 29;
                break;
            }
            case 2054: {
                index = 30;
                break;
            }
            case 2055: {
                index = 31;
                break;
            }
            case 2056: {
                index = 32;
                break;
            }
            case 2057: {
                index = 33;
                break;
            }
            case 2058: {
                index = 34;
                break;
            }
            case 2059: {
                index = 35;
                break;
            }
            case 2060: {
                index = 36;
                break;
            }
            case 2061: {
                index = 37;
                break;
            }
            case 2062: {
                index = 38;
                break;
            }
            case 2101: {
                index = 39;
                break;
            }
            case 2102: {
                index = 40;
                break;
            }
            // 2103 has no case and so returns the default string with its code, and 2104 resumes
            // at 42.
            case 2104: {
                index = 42;
                break;
            }
            case 2105: {
                index = 43;
                break;
            }
            // 2106 to 2110 jump to a higher range and skip two indexes: 2106 gives 177, 2107 gives
            // 178, and 2108 gives 181.
            case 2106: {
                index = 177;
                break;
            }
            case 2107: {
                index = 178;
                break;
            }
            case 2108: {
                index = 181;
                break;
            }
            case 2109: {
                index = 182;
                break;
            }
            case 2110: {
                index = 183;
                break;
            }
            case 2151: {
                index = 46;
                break;
            }
            case 2152: {
                index = 47;
                break;
            }
            case 2153: {
                index = 48;
                break;
            }
            case 2154: {
                index = 49;
                break;
            }
            case 2155: {
                index = 50;
                break;
            }
            case 2156: {
                index = 51;
                break;
            }
            case 2201: {
                index = 52;
                break;
            }
            // 2202 and 2203 have no case, so only 2201 and 2204 to 2208 get dedicated strings in
            // this run.
            case 2204: {
                index = 55;
                break;
            }
            case 2205: {
                index = 56;
                break;
            }
            case 2206: {
                index = 57;
                break;
            }
            case 2207: {
                index = 58;
                break;
            }
            case 2208: {
                index = 59;
                break;
            }
            case 2301: {
                index = 61;
                break;
            }
            case 2302: {
                index = 62;
                break;
            }
            case 2303: {
                index = 63;
                break;
            }
            case 2304: {
                index = 64;
                break;
            }
            case 2305: {
                index = 65;
                break;
            }
            // 2306 to 2309 have no case and reach the default. 2310 and 2311 continue at 70 and
            // 71.
            case 2310: {
                index = 70;
                break;
            }
            case 2311: {
                index = 71;
                break;
            }
            case 2401: {
                index = 72;
                break;
            }
            case 2402: {
                index = 73;
                break;
            }
            case 2403: {
                index = 74;
                break;
            }
            case 2404: {
                index = 75;
                break;
            }
            case 2405: {
                index = 76;
                break;
            }
            // 2406 reuses 22, the same string as 2019, instead of following the run of its 24xx
            // neighbours.
            case 2406: {
                index = 22;
                break;
            }
            case 2407: {
                index = 78;
                break;
            }
            case 2408: {
                index = 79;
                break;
            }
            // 2409 reuses 13, shared with 2010.
            case 2409: {
                index = 13;
                break;
            }
            case 2410: {
                index = 81;
                break;
            }
            // 2411 reuses 74 like 2403, and 2412 then jumps to 130.
            case 2411: {
                index = 74;
                break;
            }
            case 2412: {
                index = 130;
                break;
            }
            case 2413: {
                index = 84;
                break;
            }
            case 2414: {
                index = 85;
                break;
            }
            case 2501: {
                index = 86;
                break;
            }
            case 2502: {
                index = 87;
                break;
            }
            case 2503: {
                index = 88;
                break;
            }
            case 2504: {
                index = 89;
                break;
            }
            case 2505: {
                index = 90;
                break;
            }
            case 2506: {
                index = 91;
                break;
            }
            case 2507: {
                index = 92;
                break;
            }
            case 2508: {
                index = 93;
                break;
            }
            case 2509: {
                index = 94;
                break;
            }
            case 2510: {
                index = 95;
                break;
            }
            case 2511: {
                index = 96;
                break;
            }
            case 2601: {
                index = 97;
                break;
            }
            case 2602: {
                index = 98;
                break;
            }
            case 2651: {
                index = 102;
                break;
            }
            case 2652: {
                index = 103;
                break;
            }
            case 2653: {
                index = 104;
                break;
            }
            // 2654 has no case and falls to the default, and 2655 resumes at 106.
            case 2655: {
                index = 106;
                break;
            }
            case 2656: {
                index = 107;
                break;
            }
            case 2657: {
                index = 108;
                break;
            }
            case 2658: {
                index = 109;
                break;
            }
            case 2659: {
                index = 110;
                break;
            }
            case 2660: {
                index = 111;
                break;
            }
            case 2661: {
                index = 112;
                break;
            }
            case 2662: {
                index = 113;
                break;
            }
            case 2663: {
                index = 114;
                break;
            }
            case 2664: {
                index = 115;
                break;
            }
            case 2701: {
                index = 116;
                break;
            }
            case 2702: {
                index = 117;
                break;
            }
            // These reach index 560 through the plain lookup. That is the same string the suffixed
            // group at the top returns, without the "(errorCode=N)" part.
            case 5051:
            case 6200:
            case 6201: {
                index = 560;
                break;
            }
            // From here the indexes do not follow code order: 5104 gives 325 but 5105 gives 332,
            // so each mapping has to be checked on its own.
            case 5104: {
                index = 325;
                break;
            }
            case 5105: {
                index = 332;
                break;
            }
            case 5106: {
                index = 326;
                break;
            }
            case 5158: {
                index = 344;
                break;
            }
            case 5159: {
                index = 330;
                break;
            }
            case 5160: {
                index = 328;
                break;
            }
            case 5161: {
                index = 346;
                break;
            }
            case 5162: {
                index = 339;
                break;
            }
            case 5163: {
                index = 546;
                break;
            }
            case 5164: {
                index = 547;
                break;
            }
            case 5202: {
                index = 408;
                break;
            }
            // 5203, 5205 and 5208 share 432. 5204, 5207 and 5210 have no case and reach the
            // default.
            case 5203:
            case 5205:
            case 5208: {
                index = 432;
                break;
            }
            case 5206: {
                index = 406;
                break;
            }
            case 5209: {
                index = 407;
                break;
            }
            case 5211: {
                index = 570;
                break;
            }
            case 5212: {
                index = 402;
                break;
            }
            case 5213: {
                index = 405;
                break;
            }
            case 5214: {
                index = 401;
                break;
            }
            case 5215: {
                index = 404;
                break;
            }
            case 5222: {
                index = 419;
                break;
            }
            case 5262: {
                index = 191;
                break;
            }
            case 5263: {
                index = 192;
                break;
            }
            case 5264: {
                index = 193;
                break;
            }
            case 5265: {
                index = 194;
                break;
            }
            case 5266: {
                index = 195;
                break;
            }
            case 5267: {
                index = 196;
                break;
            }
            case 5301: {
                index = 530;
                break;
            }
            case 5302: {
                index = 252;
                break;
            }
            case 5303: {
                index = 516;
                break;
            }
            case 5305: {
                index = 610;
                break;
            }
            // 6000 through 6005 all collapse to 559, while 6006 has its own string at 544.
            case 6000:
            case 6001:
            case 6002:
            case 6003:
            case 6004:
            case 6005: {
                index = 559;
                break;
            }
            case 6006: {
                index = 544;
                break;
            }
            case 6202: {
                index = 562;
                break;
            }
            case 7301: {
                index = 258;
                break;
            }
            case 7400: {
                index = 527;
                break;
            }
            // 7401 and 9420 share 260. The other 94xx and 95xx codes instead return suffixed text
            // from the 560 or 722 groups.
            case 7401:
            case 9420: {
                index = 260;
                break;
            }
            case 7402: {
                index = 261;
                break;
            }
            case 7404: {
                index = 263;
                break;
            }
            case 7405: {
                index = 264;
                break;
            }
            case 7406: {
                index = 265;
                break;
            }
            case 7410: {
                index = 247;
                break;
            }
            case 7411: {
                index = 248;
                break;
            }
            case 7412: {
                index = 268;
                break;
            }
            case 7420: {
                index = 270;
                break;
            }
            case 7421: {
                index = 271;
                break;
            }
            case 7422: {
                index = 272;
                break;
            }
            case 7423: {
                index = 273;
                break;
            }
            case 7500: {
                index = 266;
                break;
            }
            case 7501: {
                index = 267;
                break;
            }
            case 7508: {
                index = 269;
                break;
            }
            // 67108964 returns its own string 752 plainly, even though 67108864, exactly 100
            // lower, is in the suffixed 728 group.
            case 67108964: {
                index = 752;
                break;
            }
            // Any code not listed, including zero, negatives and gaps such as 2016, returns string
            // 753 followed by the code, so unknown codes stay identifiable in the message.
            default:
                return SettingsStore.getString(753) + "(errorCode=" + code + ")";
        }
        // Only cases that set index and break reach this line. It returns whatever
        // SettingsStore.getString gives for that index, with no code appended.
        return SettingsStore.getString(index);
    }
}
