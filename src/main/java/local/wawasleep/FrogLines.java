/*
 * Returns one random greeting for the given sleep stage, with every {name} placeholder replaced by
 * the given name. PREBED and SLEEPING each have their own pool; any other stage, including null,
 * uses the daytime pool.
 */
package local.wawasleep;

import java.util.concurrent.ThreadLocalRandom;

final class FrogLines {
    static String pick(SleepRules.Stage stage, String name) {
        String[] lines;
        if (stage == SleepRules.Stage.PREBED) {
            lines = new String[]{"{name}，到睡前时间啦，开始洗洗刷刷的啦～",
                    "呱~~  {name}关掉手机了哦，我们要准备睡觉啦",
                    "呱呱呱~~ 热水澡 + 舒缓音乐 = 好梦的夜晚～ ",
                    "呱~  {name}，关上灯，拉窗帘，好不好，太亮了蛙蛙睡不着，呜呜呜呜~",
                    "呱呱呱~  我在深呼吸，我们一起好不好～", "呱~  我不想玩手机，我不想玩手机，不想...不想...真的不想...～"};
        } else if (stage == SleepRules.Stage.SLEEPING) {
            lines = new String[]{"嘘～{name}正在睡觉充能 🌙", "呼噜~呼噜～ 蛙蛙正在做甜甜的梦 🍬", "呱~~  屏幕休息中，蛙蛙和{name}也在休息中… ",
                    "呱~ 蛙蛙梦见了 {name} 带我在天上飞，好开心的~呱~ 🪽 ",
                    "呱~~ 想每天都和{name}在一起 "};
        } else {
            lines = new String[]{"呱~ {name}，昨天休息的好吗", "（伸出手）想要 {name} 抱抱", "{name}带蛙蛙晒晒太阳，可以吗 (眼巴巴🥹)～",
                    "呱~~ 多喝水少刷屏的呱~~ ✨", "呱~ 呱呱~ 我是一个小可爱~~ 我是{name}的小可爱～"};
        }
        // nextInt(length) draws from 0 to length-1, so each line of the chosen pool is equally
        // likely; replace substitutes every occurrence, and a null name throws
        // NullPointerException.
        return lines[ThreadLocalRandom.current().nextInt(lines.length)].replace("{name}", name);
    }
}
