/**
 * Texts of the game's own screens: the tips, the main menu and the soft-key labels.
 */
public final class UiLabels {
    // One tip per aim mode, in mode order: 0 moving the ball, 1 power, 2 aim. They are also the
    // help pages, laid out by TextLayout: a red title, then the tip.
    public static String[] tipTexts = new String[]{
        "%c0%摆放球%c%%n%按左右方向键（或 4 和 6 键），或点击球两边的箭头，把球移到想要的位置，然后按确定键开始瞄准。",
        "%c0%力量%c%%n%力量条不停地升降。按确定键把球扔出去，力量越大，球滚得越快。",
        "%c0%瞄准%c%%n%瞄准杆来回摆动，按确定键定下球滚去的方向，然后看准力量出球。"
    };

    // Main menu items, by the id GameCanvas gives each.
    public static String[] menuItems = new String[]{
        "继续游戏",
        "单人游戏",
        "多人游戏",
        "声音",
        "帮助",
        "退出"
    };

    // The sound item's setting, on and off.
    public static String[] onOff = new String[]{
        "开",
        "关"
    };

    // Titles of the player count and name entry screens; the latter follows "玩家N".
    public static String countTitle = "玩家人数";

    public static String nameTitle = " 的名字";

    // Soft-key labels in pairs, left then right: 0 the menus, 1 help, 2 name entry, 3 play.
    public static String[][] softKeys = new String[][]{
        new String[]{
            "选择",
            ""
        },
        new String[]{
            "",
            "返回"
        },
        new String[]{
            "确定",
            ""
        },
        new String[]{
            "返回",
            ""
        }
    };
}
