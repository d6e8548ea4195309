#!/usr/bin/env python3
"""Writes the game's data into src/main/resources: the .tbd tables, the placeholder art (blank
.p images, PNG data, and .act animations) and silent .mid music. Run from the repository root.
The layouts are the ones the loaders read: GameCanvas.loadItems/loadSprites/loadEnemies/loadSkills,
DialogBox.loadNames, AnimatedSprite (.act) and TileMap (maps)."""
import os
import struct
import zlib

RES = "src/main/resources"


def out(path, data):
    path = os.path.join(RES, path.lstrip("/"))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def utf(s):
    b = s.encode("utf-8")  # modified UTF-8 equals UTF-8 for these texts (no NUL, no supplementary)
    return struct.pack(">H", len(b)) + b


def png(w, h, name=""):
    """A blank placeholder: one flat colour, a different grey-blue for each name so that
    placeholders drawn over each other stay apart."""
    rgb = (96 + zlib.crc32(name.encode()) % 96, 112, 128 + zlib.crc32(name.encode()) // 96 % 96)
    raw = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def act(w, h, actions, frames=1, images=1):
    """An .act animation: every action has `frames` frames, each one part showing a whole image
    (w x h) centred on the draw point."""
    d = struct.pack(">hhhB", w, h, 0, actions)
    for a in range(actions):
        d += struct.pack(">hhhhB", -w // 2, -h // 2, w, h, frames)
        for f in range(frames):
            d += struct.pack(">B", 1) + struct.pack(">Bhhhhhh", (a + f) % images, 0, 0, w, h, -w // 2, -h // 2)
    return d


def midi():
    """A silent MIDI file: one track holding only its end."""
    track = b"\x00\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


# Placeholder images, /action/<name>.p (GameCanvas.loadImage folder 3), sized for where they are drawn.
IMAGES = {
    "l/logo0": (320, 240), "l/logo1": (200, 60), "l/logo1-1": (200, 60), "l/logo2": (200, 60),
    "l/logo5": (120, 40), "l/logo51": (120, 40), "l/logo52": (120, 40), "l/logocp": (160, 40),
    "l/logosp": (160, 40), "l/yinxiao": (200, 40), "l/bg": (320, 240), "l/last": (320, 240),
    "cg_3l": (100, 40), "cg_4l": (100, 40), "cg_5l": (100, 40), "cg_6l": (320, 240),
    "cg_7l": (320, 240), "cg_10l": (100, 40), "ui_battle#": (100, 40), "yinliang": (320, 25),
    "duihuakuang": (320, 60),
}
ACTS = {
    # name: (width, height, actions, frames, images)
    "cg_jingling1": (100, 40, 10, 2, 6),
    "donghua": (64, 64, 12, 4, 3), "zhuzjue": (24, 32, 12, 4, 1), "loding": (32, 32, 1, 4, 1),
    "zhujue": (24, 32, 12, 4, 1), "npc": (24, 32, 12, 4, 1), "guai": (32, 32, 12, 4, 1),
    "s_leiqie": (64, 64, 1, 6, 1), "s_huoqiuhuozhu": (64, 64, 1, 6, 1), "s_huo": (64, 64, 1, 6, 1),
    "s_shui": (64, 64, 1, 6, 1),
}
ACTS.update(("tl%d" % i, (64, 64, 12, 4, 1)) for i in range(31))
# battle: HUD, command ring, summon ball, capture ball, burst
ACTS.update({"ui_battle": (64, 32, 16, 4, 2), "ui_battle1": (64, 32, 16, 4, 1), "ui_battle#": (32, 32, 16, 4, 1),
             "paochu": (16, 16, 4, 8, 1), "gundong": (16, 16, 4, 8, 1), "qiu": (16, 16, 4, 8, 1),
             "effect": (48, 48, 4, 6, 1)})
IMAGES.update({"ui_hp": (60, 6), "ui_mp": (60, 6), "ui_ferity": (60, 6), "buff": (16, 16),
               "shuzi": (104, 10), "attect": (24, 24), "attect1": (24, 24), "yingzi": (40, 10),
               "ui_battle": (64, 32), "ui_battle1": (64, 32), "paochu": (16, 16), "effect": (48, 48),
               "sw001": (320, 240), "ending": (320, 240)})
# portraits ActionNames.actionNames[1..]: "tx<n>"
ACTS.update(("tx%d" % i, (60, 80, 1, 1, 1)) for i in range(1, 13))
IMAGES.update({"donghua": (64, 64), "zhujue": (24, 32), "s_xxz": (64, 64), "loding": (32, 32),
               "cg_10": (320, 240), "npc": (24, 32), "guai": (32, 32), "s_x": (16, 16),
               "s_huo": (64, 64), "s_shui": (64, 64), "s_leiqie": (64, 64), "s_huoqiuhuozhu": (64, 64)})
IMAGES.update(("tl%d" % i, (64, 64)) for i in range(31))
IMAGES.update(("tx%d" % i, (60, 80)) for i in range(1, 13))
# in-game menu (GameCanvas.loadMenuImages): system-tab cursor and labels, panel, background slide,
# tab header and tab bodies (actions 0-3 headers, 7-9 bodies); shop arrows (ui_sign)
ACTS.update({"cg_jingling2": (100, 20, 6, 4, 3), "ui_beijing": (182, 243, 1, 5, 2), "ui_menu": (182, 30, 10, 1, 2)})
IMAGES.update({"cg_12l": (100, 20), "cg_13l": (100, 20), "ui_black": (182, 243), "ui_beijing": (182, 243),
               "ui_beijing2": (182, 243), "ui_caidan": (182, 30), "ui_text": (182, 30), "xuanxiang": (16, 16),
               "ui_sign": (32, 8)})
MUSIC = ["chengzhen", "mune", "zhandou"]


# /item.tbd: int count; per item: short col0 (power), UTF name, shorts col1..12, UTF description.
# col1 use type (1 soul stone, 2 on a spirit, 3 thrown in battle), col2 effect (7 ball, 8 bait),
# col3 price, col4 HP, col5 MP. For use type 2, col2 says what is healed (0 HP, 1 MP), as the
# battle message reads it.
ITEMS = [
    (0, "Bình Máu", [2, 0, 50, 50, 0, 0, 0, 0, 0, 0, 0, 0], "Hồi 50 HP cho tinh linh."),
    (0, "Bình Linh", [2, 1, 60, 0, 30, 0, 0, 0, 0, 0, 0, 0], "Hồi 30 MP cho tinh linh."),
    (17, "Linh Cầu", [3, 7, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0], "Dùng để bắt tinh linh hoang dã."),
    (30, "Mồi", [3, 8, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0], "Làm giảm độ hoang dã của địch."),
    (0, "Thần Thạch Hỏa", [1, 2, 200, 5, 0, 0, 0, 0, 0, 0, 0, 0], "Nhập hồn: tăng công."),
    (20, "Linh Cầu Tốt", [3, 7, 300, 0, 0, 0, 0, 0, 0, 0, 0, 0], "Linh Cầu cao cấp, dễ bắt hơn."),
]
# /sprite.tbd: int count; per sprite type: short code, UTF name, UTF description, UTF image, byte type.
SPRITES = [
    (0, "Nhân vật", "Người chơi", "zhujue", 0),
    (1, "Dân làng", "Người dân", "npc", 2),
    (2, "Tinh linh hoang", "Quái", "guai", 1),
]
# /enemy.tbd: int count; per species: int col0, UTF name, ints col1..11, UTF description,
# UTF images (';'-separated), UTF .act name. col1 evolution level (0 none), col2..10 the nine base
# stats (HP, MP, five more, element, body size), col11 the species it evolves into.
ENEMIES = [
    (0, "Hỏa Linh", [10, 60, 30, 12, 10, 10, 10, 10, 3, 1, 2], "Tinh linh hệ Hỏa.", "tl0", "tl0"),
    (1, "Thủy Linh", [0, 70, 30, 10, 12, 10, 10, 10, 2, 1, 0], "Tinh linh hệ Thủy.", "tl1", "tl1"),
    (2, "Viêm Linh", [0, 90, 40, 18, 14, 14, 14, 14, 3, 2, 0], "Hỏa Linh đã tiến hóa.", "tl2", "tl2"),
] + [  # the species the intro cut-scene shows (ids up to 29): fire or water, no evolution
    (i, "Tinh Linh %d" % i, [0, 60, 30, 10, 10, 10, 10, 10, 3 - i % 2, 1, 0], "Tinh linh.", "tl%d" % i, "tl%d" % i)
    for i in range(3, 30)
] + [  # a weak spirit for the challenge battle (thach_dau.s)
    (30, "Linh Nhỏ", [0, 10, 10, 5, 5, 5, 5, 5, 3, 1, 0], "Tinh linh nhỏ yếu.", "tl30", "tl30"),
]
# /skill.tbd: int count; per skill: short col0, UTF name, shorts col1..6 (1 element, 2 power,
# 3 MP cost), UTF description, UTF effect .act, UTF icon.
SKILLS = [
    (0, "Hỏa Cầu", [3, 20, 5, 0, 0, 0], "Quả cầu lửa.", "s_huo", "s_huo"),
    (1, "Đốt Cháy", [3, 25, 8, 0, 0, 0], "Đốt cháy địch.", "s_huo", "s_huo"),
    (2, "Lửa Bùng", [3, 30, 10, 0, 0, 0], "Lửa bùng lên.", "s_huo", "s_huo"),
    (3, "Hỏa Trảo", [3, 15, 0, 0, 0, 0], "Vuốt lửa.", "s_huo", "s_huo"),
    (4, "Hỏa Long", [3, 45, 15, 0, 0, 0], "Rồng lửa.", "s_huo", "s_huo"),
    (5, "Thủy Tiễn", [2, 20, 5, 0, 0, 0], "Mũi tên nước.", "s_shui", "s_shui"),
    (6, "Sóng Nước", [2, 25, 8, 0, 0, 0], "Sóng nước.", "s_shui", "s_shui"),
    (7, "Băng Trụ", [2, 30, 10, 0, 0, 0], "Cột băng.", "s_shui", "s_shui"),
    (8, "Thủy Trảo", [2, 15, 0, 0, 0, 0], "Vuốt nước.", "s_shui", "s_shui"),
] + [  # rows 9 to 72 (the intro uses skills 14 and 58, a tutorial battle 11, 22, 25, 44, 55, 59, 64
    # and 72); element 9 is no species' element
    (i, "Kỹ năng %d" % i, [9, 20, 5, 0, 0, 0], "Kỹ năng.", "s_leiqie" if i == 14 else "s_huoqiuhuozhu", "s_x")
    for i in range(9, 73)
]
# /script.tbd: int count, then the variable names the scripts and DialogBox use.
VARIABLES = ["money", "height", "LR", "miniMoney", "miniItem", "miniArm", "miniBoss", "quest", "gap", "gift",
             "vaorung"]


def tables():
    d = struct.pack(">i", len(ITEMS))
    for power, name, cols, desc in ITEMS:
        d += struct.pack(">h", power) + utf(name) + struct.pack(">12h", *cols) + utf(desc)
    out("/item.tbd", d)
    d = struct.pack(">i", len(SPRITES))
    for code, name, desc, image, kind in SPRITES:
        d += struct.pack(">h", code) + utf(name) + utf(desc) + utf(image) + struct.pack(">b", kind)
    out("/sprite.tbd", d)
    d = struct.pack(">i", len(ENEMIES))
    for col0, name, cols, desc, images, action in ENEMIES:
        d += struct.pack(">i", col0) + utf(name) + struct.pack(">11i", *cols) + utf(desc) + utf(images) + utf(action)
    out("/enemy.tbd", d)
    d = struct.pack(">i", len(SKILLS))
    for col0, name, cols, desc, effect, icon in SKILLS:
        d += struct.pack(">h", col0) + utf(name) + struct.pack(">6h", *cols) + utf(desc) + utf(effect) + utf(icon)
    out("/skill.tbd", d)
    out("/script.tbd", struct.pack(">i", len(VARIABLES)) + b"".join(utf(v) for v in VARIABLES))


def tileset(name, colours, size=16):
    """A blank tileset: one flat colour per tile, side by side."""
    raw = b"".join(b"\0" + b"".join(bytes(c) * size for c in colours) for _ in range(size))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    out("/map/%s.p" % name, b"\x89PNG\r\n\x1a\n"
        + chunk(b"IHDR", struct.pack(">IIBBBBB", size * len(colours), size, 8, 2, 0, 0, 0))
        + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def tilemap(name, rows, tiles="/tiles"):
    """A map for TileMap.loadMap: 16x16 tiles; '#' is a wall (tile 1, blocked), '.' grass (tile 0),
    '=' a path (tile 2); the upper layer is empty."""
    ids = {".": 0, "#": 1, "=": 2}
    cols = len(rows[0])
    d = struct.pack(">hhhh", 16, 16, cols, len(rows)) + utf(tiles)
    d += b"".join(struct.pack(">h", ids[c]) for r in rows for c in r)
    d += struct.pack(">h", -1) * (cols * len(rows))
    d += bytes(0 if c == "#" else 1 for r in rows for c in r)
    out("/map/%s" % name, d)


# Two maps joined by an exit: the village (30x20 tiles, larger than the screen) and the forest.
LANG = ["#" * 30] + ["#" + "." * 28 + "#"] * 3 + ["#" + "." * 8 + "###" + "." * 17 + "#"] * 3 \
    + ["#" + "." * 28 + "#"] * 2 + ["#" + "=" * 28 + "="] + ["#" + "." * 28 + "#"] * 8 + ["#" * 30]
RUNG = ["#" * 20] + ["#" + "." * 18 + "#"] * 3 + ["=" * 19 + "#"] + ["#" + "." * 18 + "#"] * 9 + ["#" * 20]

# Scripts, /script/<name>: readUTF lines, stored unencoded (Decoder passes them through).
SCRIPTS = {
    # A map's own script (lang.s, rung.s) loads the map and its people and is what Continue runs
    # again (the save keeps the script that loaded the map); so it places nobody and gives
    # nothing. The scripts that lead there (start.s, the exits) place the party, then run it.
    "start.s": [
        "Bắt đầu:",
        "x23(0,100,1,0,1)",
        "x6(\"Làng Tân Thủ\")",
        "x8(/lang)",
        "x9(d,64,64)",
        "x5(lang.s)",
    ],
    "lang.s": [
        "x6(\"Làng Tân Thủ\")",
        "x8(/lang)",
        "x11(dan,1,d,240,64,0)",
        "x67(dan,dan.s)",
        "x11(gia,1,d,320,64,0)",
        "x67(gia,gia.s)",
        "x11(chu,1,d,400,64,0)",
        "x67(chu,cua_hang.s)",
        "x11(truong,1,d,448,200,0)",
        "x67(truong,ket_thuc.s)",
        "x11(thay,1,d,96,240,0)",
        "x67(thay,thu_tai.s)",
        "x11(vo,1,d,192,240,0)",
        "x67(vo,thach_dau.s)",
        "x19(12,12,bang.s)",
        "x19(28,10,sang_rung.s)",
        "x33(/chengzhen.mid)",
        "x7()",
        "x2()",
    ],
    "ket_thuc.s": [
        "x17(Ông lão,\"Cháu đã đi hết chặng đường. Cảm ơn cháu!\",2,false)",
        "x39()",
        "x2()",
    ],
    "dan.s": [
        "x0(gap=0,1)",
        "x17(Dân làng,\"Chào cháu! Lần đầu gặp, ta tặng cháu ít đồ.\",2,false)",
        "x29(2,3,true)",
        "x31(100,true)",
        "x3(gap=gap+1)",
        "x2()",
        "x1(1)",
        "x17(Dân làng,\"Đi đường cẩn thận nhé!\",2,false)",
        "x2()",
    ],
    # the village elder gives, once, a second spirit, two soul stones and two MP potions (type 2)
    "gia.s": [
        "x0(gift=0,1)",
        "x17(Trưởng làng,\"Cháu hãy nhận tinh linh này, hai viên thần thạch và hai bình linh.\",2,false)",
        "x23(1,2,1,0,1)",
        "x29(4,2,true)",
        "x29(1,2,true)",
        "x3(gift=gift+1)",
        "x2()",
        "x1(1)",
        "x17(Trưởng làng,\"Hãy chăm sóc tinh linh của cháu.\",2,false)",
        "x2()",
    ],
    # the shop keeper opens the shop / storage / save menu (MenuController.close, command x32)
    "cua_hang.s": [
        "x17(Chủ tiệm,\"Mời vào! Mua bán, gửi tinh linh hay lưu game?\",2,false)",
        "x32()",
        "x2()",
    ],
    "bang.s": [
        "x18(\"Bảng: Rừng ở phía đông.\",2000,false,false,false)",
        "x2()",
    ],
    "sang_rung.s": [
        "x6(\"Rừng\")",
        "x3(vaorung=0)",
        "x9(r,32,64)",
        "x5(rung.s)",
    ],
    "rung.s": [
        "x6(\"Rừng\")",
        "x8(/rung)",
        "x19(1,4,ve_lang.s)",
        "x11(tieu,1,d,160,112,0)",
        "x67(tieu,dan.s)",
        "x11(quai,2,d,200,160,0)",
        "x65(0,1)",
        "x26(2,4)",
        "x21(50)",
        "x66(1,3)",
        "x33(/mune.mid)",
        "x7()",
        "x0(vaorung=0,1)",  # the walk in, once per entry (not again on Continue)
        "x14(r,8,2,true)",
        "x15(tieu,l,8,2,true,false)",
        "x13(tieu,d)",
        "x3(vaorung=1)",
        "x1(1)",
        "x2()",
    ],
    "ve_lang.s": [
        "x6(\"Làng Tân Thủ\")",
        "x9(l,400,144)",
        "x5(lang.s)",
    ],
    # The teacher's tutorial battle, once (x16: 1 opponent, id 1, level 3, name, tutorial script,
    # reward script, gold, experience bonus, reward item); its reward gives a second spirit.
    "thu_tai.s": [
        "x0(quest=0,1)",
        "x17(Thầy,\"Để ta thử tài cháu! Cầm lấy ít đồ.\",2,false)",
        "x29(1,2,false)",
        "x29(3,2,false)",
        "x29(2,1,false)",
        "x16(1,1,3,Thử tài,huong_dan.s,thuong.s,100,0,5)",
        "x2()",
        "x1(1)",
        "x17(Thầy,\"Vào rừng mà luyện tập đi!\",2,false)",
        "x2()",
    ],
    "huong_dan.s": [
        "x2()",
    ],
    "thuong.s": [
        "x17(Thầy,\"Giỏi lắm! Tinh linh này theo cháu nhé.\",2,false)",
        "x23(1,100,3,0,1)",
        "x3(quest=1)",
        "x2()",
    ],
    # A challenge against a weak spirit with a large experience bonus, no tutorial.
    "thach_dau.s": [
        "x17(Võ sĩ,\"Đấu với ta một trận!\",2,false)",
        "x16(1,30,1,Thách đấu,,thang.s,50,1000,0)",
        "x2()",
    ],
    "thang.s": [
        "x17(Võ sĩ,\"Cháu mạnh thật!\",2,false)",
        "x2()",
    ],
}


def main():
    tables()
    tileset("tiles", [(90, 160, 80), (110, 90, 60), (200, 180, 120)])
    tilemap("lang", LANG)
    tilemap("rung", RUNG)
    for name in ("b_yw", "b_sd"):  # battle backgrounds, GameCanvas.loadImage folder 2
        out("/map/%s.p" % name, png(320, 240, name))
    for name, lines in SCRIPTS.items():
        out("/script/" + name, b"".join(utf(l) for l in lines))
    for name, (w, h) in IMAGES.items():
        out("/action/%s.p" % name, png(w, h, name))
    for name, spec in ACTS.items():
        out("/action/%s.act" % name, act(*spec))
    for name in MUSIC:
        out("/%s.mid" % name, midi())


if __name__ == "__main__":
    main()
