#!/usr/bin/env python3
"""Writes the game's data files and placeholder images under src/main/resources, in their
plainest working form. The layouts are those of the readers in Utils (count-prefixed big-endian
tables, strings as a length byte plus UTF-16 units, the packed PNG of loadPngImage) and of
RoleAnimation (seven tables per role). Run from the repository root: python3 tools/make_data.py
"""
import os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


class Out:
    def __init__(self):
        self.b = bytearray()

    def s(self, *values):
        for v in values:
            self.b.extend(struct.pack(">h", v))

    def i(self, *values):
        for v in values:
            self.b.extend(struct.pack(">i", v))

    def byte(self, *values):
        for v in values:
            self.b.extend(struct.pack(">b", v))

    def text(self, string):
        units = string.encode("utf-16-be")
        self.byte(len(units) // 2)
        self.b.extend(units)


def write(path, data):
    full = os.path.join(ROOT, path.lstrip("/"))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(bytes(data))


# ---------------------------------------------------------------- images

def idat(width, height, rgba):
    raw = b"".join(b"\0" + bytes(rgba) * width for _ in range(height))
    return zlib.compress(raw)


def png(width, height, rgba):
    """A real PNG (Image.createImage), one colour."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", idat(width, height, rgba)) + chunk(b"IEND", b""))


def packed(width, height, rgba):
    """The packed PNG of Utils.loadPngImage, colour type 6 (RGBA)."""
    o = Out()
    data = idat(width, height, rgba)
    o.i(width, height)
    o.byte(8, 6)
    o.i(len(data))
    o.b.extend(data)
    return o.b


# ---------------------------------------------------------------- music

def music():
    """/data/music/music_0..5.mid (MediaPlayerHelper.createPlayer, audio/midi): a standard MIDI
    file, one track of one silent 4/4 bar (384 ticks at 96 a beat): each track gets its player."""
    track = b"\x83\x00\xff\x2f\x00"
    data = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track
    for t in range(6):
        write("/data/music/music_%d.mid" % t, data)


# ---------------------------------------------------------------- roles

def role(animations, frames, modules, body):
    """RoleAnimation's layout: dimensions, frames, modules, frameBoxes, offsets, anchors, hitBoxes."""
    o = Out()
    o.s(len(animations))
    for steps in animations:
        o.s(len(steps))
        for step in steps:
            o.s(len(step))
            o.s(*step)
    o.s(len(frames), 4)
    for parts in frames:
        o.s(len(parts))
        for part in parts:
            o.s(*part)
    for table in (modules, [body], [[0, 0, 0, 0, 0]], [[0, 0, 0, 0, 0]], [[0, 0, 0, 0, 0]]):
        o.s(len(table), 5)
        for row in table:
            o.s(*row)
    return o.b


ANIMATIONS = 100   # action ids 0..99; the code uses ids up to 74 on a role
FRAMES = 77        # frame ids drawn straight from a role's frame table (the menus' role 29 up to 76)


# The menus' panels (role 29, image slot 1, one mid grey under black, white and cyan text): rectangles
# {x, y, w, h} in screen pixels, as each is drawn at (0, 320). The pages (1..7, 9) leave the tab
# row and the soft-key corners black, where the labels are white; 10 and 11 are the message boxes,
# 12 the info box (7/23..7/25, 7/31), 76 the box of the dialogue and note pages.
PAGE = [(0, 36, 240, 262), (36, 298, 168, 22)]
PANELS = {10: [(24, 104, 192, 92)], 11: [(24, 80, 192, 120)], 12: [(20, 78, 200, 162)], 76: [(4, 164, 232, 132)]}
PANELS.update((f, PAGE) for f in (1, 2, 3, 4, 5, 6, 7, 9))


def plain_role(special=None, panel=False):
    """Every action is one step of one tick showing frame 0; every frame shows module 0. A panel
    role (the menus' role 29) shows a full-screen module in frame 0, the PANELS in their frames
    and the small one elsewhere."""
    animations = [[[1, 0, 0, 0]] for _ in range(ANIMATIONS)]
    for action, steps in (special or {}).items():
        animations[action] = steps
    frames = [[[0, 0, 0, 0]] for _ in range(FRAMES)]
    modules = [[0, 0, 0, 16, 16]]
    if panel:
        frames[0] = [[1, 0, 0, 0]]
        modules.append([1, 0, 0, 240, 320])
        for frame, rects in PANELS.items():
            frames[frame] = [[len(modules) + n, x, y, 0] for n, (x, y, w, h) in enumerate(rects)]
            modules += [[1, 0, 0, w, h] for x, y, w, h in rects]
    return role(animations, frames, modules, [0, -10, 0, 20, 50])


SPECIAL = {
    # Title (35): action 0 shows for a while, then its -1 step lets the menu take keys (vars[73]).
    35: {0: [[5, 0, 0, 0], [-1, 0, 0, 0]]},
    # Intro (55): action 0 plays, then its -6 step ends the scene (nextTurn -> main-menu loader).
    55: {0: [[10, 0, 0, 0], [-6, 0, 0, 0]]},
    # Menus (29): action 9, the dialogue box opening, ends with an event step that lets the
    # dialogue take keys (MU.10 executeOp: vars[47] = 1).
    29: {9: [[3, 0, 0, 0], [0, 0, 0, 0]]},
    # Arrival (39): the effect played when a scene is entered (GL.2 screen 35) ends with an event
    # step that hands the field back and unlocks the input the travel locked (MU.10 executeOp).
    39: {0: [[4, 0, 0, 0], [0, 0, 0, 0]]},
}


# ---------------------------------------------------------------- the first stage (issue 9)

def nested(o, value, leaf):
    """A count-prefixed nesting of lists (Utils.readStringArray4, readByteArray3 ...): each list
    level is a short count, then the leaves are written by leaf(o, value)."""
    if isinstance(value, list):
        o.s(len(value))
        for v in value:
            nested(o, v, leaf)
    else:
        leaf(o, value)


def all_strings():
    """/data/data/allString.mid (readStringArray4): texts[kind][id][line][column].
    [0] [0] and [1]: lines of the type-8 events and of the hint panels; [1] [0]: name lists [list][id]
    (1 weapon kinds, 4 item names, 5 item descriptions, 6 enchants, 7 menu and scroll texts, 11 labels
    over NPCs and objects, 13 weapon qualities ...); [2]: dialogues [id][page] = {portrait frame of
    role 33 or -1, text}; [3]: type-15 texts; [4]: story texts [story][page] = {"", text} (0 and 1
    the prologue); [5]..[9]: texts of event types 2..6 [id][page] = {portrait, text}."""
    names = [["%d" % i for i in range(70)] for _ in range(14)]
    names[4][16] = "\u5c0f\u7ea2\u836f"          # small red potion
    names[4][19] = "\u5c0f\u84dd\u836f"          # small blue potion
    names[11][5] = "\u6751\u6c11"                # villager, the first room's NPC (state 5)
    for state, label in TWISTED_LABELS.items():  # the Twisted Space's ways out (issue 14)
        names[11][state] = label
    names[11][2] = "\u7b2c\u4e8c\u5173"           # the way to stage 2 (issue 13)
    for (kind, i), text in MENU_NAMES.items():    # the shop's and the menus' names (issue 12)
        names[kind][i] = text
    # Dialogue 0: the NPC (event 65), two pages; 1: the room's pickup (event 1).
    dialogues = [[["-1", dialogue(0)], ["-1", dialogue(0)]], [["-1", dialogue(1)]]]
    page = [["-1", "\u2026\u2026"]]
    texts = [
        [[["\u2026\u2026"]] + TYPE8_TEXTS, [["\u2026\u2026"]] + CHOICE_TEXTS],
        [names],
        dialogues + [[["-1", dialogue(i)]] for i in range(2, 8)] + BOSS_DIALOGUES + PURCHASE_DIALOGUES + SEAL_DIALOGUES,
        [[["\u2026\u2026"]]],
        [[["", "\u5267\u60c5%d" % i]] for i in range(13)],
        [page], [page], [page], [page], [page],
    ]
    o = Out()
    nested(o, texts, lambda o, v: o.text(v))
    write("/data/data/allString.mid", o.b)


def dialogue(i):
    """The placeholder line of dialogue i (texts[2])."""
    return "\u5bf9\u8bdd%d" % i


def hint(i):
    """The placeholder line of a hint, a prompt or a tip i."""
    return "\u63d0\u793a%d" % i


def palette_packed(width, height, colours, index_rows):
    """The packed PNG of Utils.loadPngImage, colour type 3 (palette): recolorImage swaps its PLTE
    entries, so the scene base images must be written this way."""
    o = Out()
    raw = b"".join(b"\0" + bytes(row) for row in index_rows)
    data = zlib.compress(raw)
    o.i(width, height)
    o.byte(8, 3)
    plte = b"".join(bytes(c) for c in colours)
    o.i(len(plte))
    o.b.extend(plte)
    o.i(len(data))
    o.b.extend(data)
    return o.b


def role_tables(animations, frame_count, frame_boxes, anchors, hit_boxes):
    """A role file (RoleAnimation): every frame shows module 0 (image slot 0, 16x16) once;
    frame_boxes are the body boxes, anchors the attack boxes GL.12 tests against other sprites,
    hit_boxes the player's boxes MU.6 tests against breakable objects; rows {frame id, x, y, w, h}
    with y counted down from the sprite's y (so -49 puts the top 49 above its feet)."""
    o = Out()
    o.s(len(animations))
    for steps in animations:
        o.s(len(steps))
        for step in steps:
            o.s(len(step))
            o.s(*step)
    o.s(frame_count, 4)
    for _ in range(frame_count):
        o.s(1)
        o.s(0, -8, -16, 0)
    zero = [[0, 0, 0, 0, 0]]
    for table in ([[0, 0, 0, 16, 16]], frame_boxes or zero, zero, anchors or zero, hit_boxes or zero):
        o.s(len(table), 5)
        for row in table:
            o.s(*row)
    return o.b


def still(frame, ticks=4):
    return [[ticks, frame, 0, 0]]


def hero_role():
    """Role 0, the hero: animation ids as the code plays them (0 idle, 1 run with its 8-pixel step,
    2 turn, 3 stop, 4 5 6 hurt, 7 8 crouch, 9 jump, 10 fall, 11 hard landing, 12 dodge stepping
    back, 14 double jump, 17..32 weapon attacks, 33..47 weapon skills, 52 56 60 magic, 53 57 its
    effect); each shows the frame of its own id. A -1 step sets the cooldown: of the weapon skill
    in 33..47, of the magic in 52, 56 and 60 (GL.4 updateSprite)."""
    anims = [still(a) for a in range(70)]
    anims[1] = [[2, 1, 8, 0], [2, 1, 8, 0]]
    for a in (2, 3, 5, 6, 7, 11):
        anims[a] = [[2, a, 0, 0]]
    # The crouch (action 13) lasts as long as this; down pressed again within it drops through a
    # platform (MU.6, layer 13), so it spans a player's double tap.
    anims[7] = [[6, 7, 0, 0]]
    anims[4] = [[3, 4, -4, 0], [3, 4, -4, 0]]
    anims[9] = [[3, 9, 0, 0], [3, 9, 0, 0]]
    anims[12] = [[2, 12, -10, 0], [2, 12, -10, 0], [2, 12, -10, 0]]
    anims[14] = [[3, 14, 0, 0], [3, 14, 0, 0]]
    for a in range(17, 33):
        anims[a] = [[2, a, 0, 0], [2, a, 2, 0], [2, a, 0, 0]]
    for a in list(range(33, 48)) + [52, 56, 60]:
        anims[a] = [[2, a, 0, 0], [-1, a, 0, 0], [3, a, 0, 0]]
    body = [[f, -10, -49, 20, 50] for f in range(70)]
    attack = [[f, 0, -45, 40, 40] for f in range(17, 47)]
    # The magic's effect (53 on the ground, 57 in the air: BaseCanvas skillTable) starts within 30
    # of the hero's middle and reaches 100 ahead (GL.12 mode 2).
    magic = [[f, 0, -60, 100, 120] for f in (53, 57)]
    return role_tables(anims, 70, body, attack + magic, attack)


def enemy_role():
    """Role 1, the first enemy kind: 0 idle, 1 walk, 2 attack (frame 3 strikes), 3 hurt, 4 and 5 death."""
    anims = [still(0) for _ in range(16)]
    anims[1] = [[3, 1, 0, 0], [3, 1, 0, 0]]
    anims[2] = [[3, 2, 0, 0], [2, 3, 0, 0], [3, 2, 0, 0]]
    anims[3] = [[4, 4, 0, 0]]
    # Death (4 or 5, picked by the script's -49): ten steps, so the drops come out at the step
    # the script chose (GL.4 updateSprite: prevIndex 3..8, or at once for 1).
    anims[4] = [[1, 5, 0, 0] for _ in range(10)]
    anims[5] = [[1, 5, 0, 0] for _ in range(10)]
    body = [[f, -12, -39, 24, 40] for f in range(10)]
    return role_tables(anims, 10, body, [[3, 0, -35, 36, 30]], None)


def scripts():
    """/data/data/ActionChain.mid (readByteArray3): the action scripts MU.7 stepScript runs,
    [table = sprite id][action][...]: an entry of 0 or more is an animation and its hold (0 loops,
    1 plays once; the script waits for it), negative entries are op codes (-2 end, -21 n go on to
    action n, -17 play the attack animation of the action, -14 wait to land, -32 go on to entry 6
    of action 13 when down is pressed again, -43 fire the effect slots, -3 face the target, -9 n
    path step, -6/-30 set a path, -5 0 walk it, -23 wait to arrive, -7 n wait n frames, -49 a x
    play animation a or a + 1 and pick the step the drops come out at). Table 0 is the player's,
    table 1 the first enemy kind's (sprite 1); any other action goes straight back to idle."""
    hero = [[-21, 0] for _ in range(70)]
    hero[0] = [0, 0, -2]                        # idle
    hero[1] = [2, 1, -21, 2]                    # turn, then run
    hero[2] = [1, 0, -2]                        # run
    hero[3] = [3, 1, -21, 0]                    # stop
    hero[4] = [4, 1, -21, 0]                    # heavy hurt
    hero[5] = [5, 1, -21, 0]                    # hurt on the ground
    hero[6] = [6, 1, -21, 9]                    # hurt in the air
    hero[7] = [0, 0, -2]
    hero[8] = [9, 1, -21, 9]                    # jump, then fall
    hero[9] = [10, 0, -2]                       # fall (landing moves on, GL.5)
    hero[10] = [11, 1, -21, 0]                  # hard landing
    hero[11] = [14, 1, -21, 9]                  # double jump
    hero[12] = [12, 1, -21, 0]                  # dodge
    hero[13] = [7, 1, -32, -21, 0, -2, 8, 0, -32, -21, 0]   # crouch; down again keeps it
    for a in range(14, 22):                     # ground combo 14 15 (16 17 after a second fire)
        hero[a] = [-17, -21, a + 1 if a % 2 == 0 else 0]
    hero[22] = [-17, -21, 9]
    hero[23] = [-17, -21, 9]
    hero[24] = [-17, -14, -21, 0]               # air attack of class 1: dive until landing
    hero[25] = [-17, -21, 0]
    hero[26] = [-17, -14, -21, 0]
    hero[27] = [-17, -21, 9]
    for a, anim, after in ((30, 33, 0), (32, 33, 9), (34, 35, 0), (36, 35, 9), (38, 37, 0)):
        hero[a] = [anim, 1, -21, after]         # weapon skills on the ground / in the air
    for a, anim, after in ((41, 52, 0), (42, 52, 9), (43, 56, 0), (44, 56, 9), (45, 60, 0), (46, 60, 9)):
        hero[a] = [anim, 1, -43, -21, after]    # magic: fires its effect slot when cast
    enemy = [[0, 0, -2] for _ in range(15)]
    enemy[0] = [-3, -9, 2, -6, 4, 60, -5, 0, 1, 0, -23, -2]       # walk toward the player
    enemy[1] = [0, 0, -7, 15, -2]                                  # wait
    enemy[4] = [-3, -9, 2, -30, 0, 30, 0, -5, 0, 1, 0, -23, -3, 2, 1, -2]   # close in, strike
    for a in range(5, 13):
        enemy[a] = [3, 1, -2]                                      # hurt
    enemy[13] = [-49, 4, 0, -2]                # die: animation 4 or 5, drops on the way
    enemy[14] = [-49, 4, 0, -2]
    o = Out()
    nested(o, with_boss_scripts([hero, enemy]), lambda o, v: o.byte(v))
    write("/data/data/ActionChain.mid", o.b)


def stage_map():
    """/data/map/map_0.mid (GL.5 loadMap): 6 ignored bytes, the field size 2, then little-endian
    2-byte fields (4-byte values), as Utils.littleEndianToLong reads them: layer count, width and height in
    20-pixel tiles, a start marker -2, then per layer its type, entry count and (x, y, value)
    entries ended by a marker (-2 when a layer follows). y counts up from the bottom. A 32 x 16
    room: ground two tiles deep, a one-way platform (collision type 3) at tile row 5 (x 12..15), a
    breakable object (type 5, kind 9) at x 3, an NPC (type 10, kind 32: state 5, as state 3 is the
    Twisted Space portal and 4 has a rule of its own, GL updateActions) at x 6 and an enemy of
    role 1 (type 7, kind 17) at x 26; the hero starts at x 8 and the room's pickup lies at x 12."""
    width, height = 32, 16
    ground = [(x, y, 0) for x in range(width) for y in (0, 1)]
    platform = [(x, 5) for x in range(12, 16)]
    # Every tile layer the field draws must be present, even empty: two front layers (type 0),
    # three layers behind the sprites (type 1), the foreground (type 3) and layer D (type 4).
    layers = [
        (0, []), (0, []),
        (1, ground + [(x, y, 1 << 3) for x, y in platform]), (1, []), (1, []),
        (3, []), (4, []),
        (2, ground + [(x, y, 3 << 3) for x, y in platform]),
        (5, [(3, 2, 9 << 3)]),
        (7, [(26, 2, 17 << 3)]),
        # The way to stage 2 (issue 13): state 2 (kind 29) at x 1, after the NPC; the way to
        # stage 1 (issue 20): STAGE_ONE_WAY.
        (10, [(6, 2, 32 << 3), (1, 2, 29 << 3), STAGE_ONE_WAY]),
        # The save crystal (issue 11): type 6, kind 16 (colors[16 - 13] = role 31) at x 10; the
        # merchant (issue 12): kind 13 (colors[0] = role 32) at x 18. One type-6 layer holds both,
        # as each such layer replaces the room's activeSprites.
        (6, [(10, 2, 16 << 3), (18, 2, 13 << 3)]),
    ]
    b = bytearray(6)
    b += struct.pack("<b", 2)
    b += struct.pack("<hhhh", len(layers), width, height, -2)
    for n, (kind, entries) in enumerate(layers):
        b += struct.pack("<bi", kind, len(entries))
        for x, y, v in entries:
            b += struct.pack("<hhi", x, y, v)
        b += struct.pack("<h", -2 if n < len(layers) - 1 else -1)
    write("/data/map/map_0.mid", b)


def stage_tables():
    """The tables phase 32 (GL.2) reads before it builds the room."""
    # Scene 17's rooms (readByteArray): room 0 = map 0 at cell (0, 0), enemy layer 0, kind 0;
    # then the boss rooms of BOSS_ROOMS (issue 10).
    o = Out()
    o.s(5 + 5 * len(BOSS_ROOMS))
    o.byte(0, 0, 0, 0, 0)
    for info in BOSS_ROOMS:
        o.byte(*info)
    write("/data/roominfo/scene_17_roominfo.mid", o.b)
    # Map module 0 (readShortArray2): tile id -> {image, x, y, w, h} in the scene image.
    o = Out()
    nested(o, [[0, 0, 0, 20, 20], [0, 20, 0, 20, 20]], lambda o, v: o.s(v))
    write("/data/data/mapmodule_0.mid", o.b)
    # Doors per map (readByteArray2): the DOORS of issue 10.
    o = Out()
    nested(o, DOORS, lambda o, v: o.byte(v))
    write("/data/data/doorsInfo.mid", o.b)
    # Damage percentages per enemy role (readShortArray2): [1] weapon, [2..4] magic blocks; a
    # row for every role up to the last boss (27).
    o = Out()
    nested(o, [[0, 100, 100, 100, 100]] * 28, lambda o, v: o.s(v))
    write("/data/data/enemyQuality.mid", o.b)
    # Drops per enemy role (readByteArray3): [0] items of drop kinds 0 and 1 (kind 2 is item 0,
    # money 1), [1] flags, [2] weights: role 1 drops money 10, a small red potion or money 1.
    o = Out()
    # Roles 2..27 (the bosses among them) drop nothing.
    nested(o, [[[0], [0, 0, 0], [0, 0, 0, 0]], [[1, 16], [0, 0, 0], [40, 0, 30, 0]]]
           + [[[0], [0, 0, 0], [0, 0, 0, 0]]] * 26, lambda o, v: o.byte(v))
    write("/data/data/enemyDropProp.mid", o.b)
    # Arrow placements (readByteArray4) [scene][room][i] = {col, row, k}: none in any room; a
    # list for each room of scene 17 (MU.9 loadLayout reads [scene][room]).
    o = Out()
    nested(o, [[[]] * (1 + len(BOSS_ROOMS) if s == 17 else ARROW_ROOMS.get(s, 1)) for s in range(30)],
           lambda o, v: o.byte(v))
    write("/data/data/arrow.mid", o.b)
    stage_map()


def scene_images():
    """The four base scene images (/data/scene/image_150, 156, 162, 165), 40 x 20, two 20-pixel
    tiles (ground, platform), with a palette; scene 17 draws image 167, image 165 recoloured from
    color_165 to color_167 (GL.5 loadSceneImage, readIntArray: count, then 0xRRGGBB ints)."""
    colours = [(90, 60, 30), (60, 140, 60)]
    rows = [[0] * 20 + [1] * 20 for _ in range(20)]
    for base in (150, 156, 162, 165):
        write("/data/scene/image_%d.mid" % base, palette_packed(40, 20, colours, rows))
    for name, cs in ((165, [0x5A3C1E, 0x3C8C3C]), (167, [0x505050, 0x3C3C8C])):
        o = Out()
        o.s(len(cs))
        o.i(*cs)
        write("/data/scene/color_%d.mid" % name, o.b)


def first_stage():
    """The first room of a new game (GL.9 initGame: scene 17, room 0) and the files the loading
    screen (GL.2 phase 32) and the field read: texts, scripts, the room's tables, map and images,
    and the roles of the hero (0), the first enemy kind (1), effects (28), items (30), NPCs (37)
    and breakable objects (56)."""
    all_strings()
    scripts()
    stage_tables()
    scene_images()
    # The weapon images of the player's image list (BaseCanvas imageSlots[0][22..31]).
    for i in range(21, 31):
        write("/data/role/image_%d.mid" % i, packed(16, 16, (160, 160, 160, 255)))
    write("/data/role/role_0.mid", hero_role())
    write("/data/role/role_1.mid", enemy_role())
    # Effects: up to animation 113; 65 (an enemy appearing) ends with an event step (MU.10).
    effects = [still(0, 1) for _ in range(120)]
    effects[65] = [[2, 0, 0, 0], [0, 0, 0, 0]]
    write("/data/role/role_28.mid", role_tables(effects, 77, None, None, None))
    # Items and HUD icons: a 16-pixel box standing on the item's y. Actions 35..39 are the
    # potions drunk automatically; their event step uses the potion (MU.10 executeOp).
    items = [still(0) for _ in range(100)]
    for a in range(35, 40):
        items[a] = [[2, 0, 0, 0], [0, 0, 0, 0]]
    write("/data/role/role_30.mid", role_tables(items, 77,
                                                [[f, -8, -15, 16, 16] for f in range(77)], None, None))
    # NPCs (sheet 37).
    write("/data/role/role_37.mid", role_tables([still(0) for _ in range(8)], 8,
                                                [[f, -10, -49, 20, 50] for f in range(8)], None, None))
    # Breakable objects (sheet 56): 3 breaks, its last step an event that throws out the rewards
    # (GL.4 updateSprite -> spawnProjectile) until nine are out.
    anims = [still(a) for a in range(8)]
    anims[3] = [[2, 3, 0, 0], [0, 3, 0, 0]]
    write("/data/role/role_56.mid", role_tables(anims, 8,
                                                [[f, -15, -29, 30, 30] for f in range(8)], None, None))


def save_point():
    """Role 31, the save crystal (issue 11; its place is in stage_map): 0 idle, 1 lit while the hero
    stands at it (MU.6), a body box the hero's box must overlap for the save label."""
    write("/data/role/role_31.mid", role_tables([still(0), still(1)], 8,
                                                [[f, -10, -49, 20, 50] for f in range(8)], None, None))


# ---------------------------------------------------------------- rooms, doors, bosses (issue 10)

# Scene 17's rooms after room 0, as roominfo bytes {map id, cell x, cell y, enemy layer, kind}
# (kind 3 = boss, red on the map screen): room 1 (map 1) right of room 0's two cells, room 2
# (map 2) right of room 1, room 3 (map 3) right of room 2. Their sizes are BaseCanvas roomSizes,
# their bosses stageTable[17].
BOSS_ROOMS = [(1, 2, 0, 0, 3), (2, 3, 0, 0, 3), (3, 4, 0, 0, 3)]
# Door triples per map id {cell x, cell y, sides: 4 left, 8 right} (GL.8 checkDoorTransition):
# map 0's right edge leads to room 1, maps 1 and 2 have doors on both sides, map 3 on its left.
DOORS = [[1, 0, 8], [0, 0, 4 | 8], [0, 0, 4 | 8], [0, 0, 4]]
# The bosses, role = entity type = sprite id (BaseCanvas spriteIdTable): 22 in room 1, whose fall
# plays scripted scene 53, 24 in room 2, one of the four (24..27) whose kill GL.3 times, and 27
# in room 3 (untimed in its stageTable row), whose fall plays scene 54 and then story 9.
BOSSES = (22, 24, 27)
# The bosses stage 29 swaps in at every tenth floor (MU.9 spawnSprite): 22, 24, 25 with 18, 26.
FLOOR_BOSSES = (18, 25, 26)
# Dialogues 8..11 (texts[2], BaseCanvas eventData 54, 55, 60, 61): boss 22 seeing the hero and at
# half its hit points, boss 24 seeing the hero and falling; boss 27 seeing the hero uses text 7.
BOSS_DIALOGUES = [[["-1", dialogue(i)]] for i in range(8, 12)]


def with_boss_scripts(tables):
    """ActionChain's tables padded with idle tables up to the bosses' sprite ids. A boss (GL.3)
    picks row 1 + a weighted index (role 16 from one row, 24 from three), runs it to its end and
    picks again; row 7 is its death, after which it leaves the room."""
    boss = [[0, 0, -2] for _ in range(9)]
    for a in (1, 2, 3):
        boss[a] = [-3, -9, 2, -30, 0, 30, 0, -5, 0, 1, 0, -23, -3, 2, 1, -7, 20, -2]  # close in, strike, rest
    boss[7] = [4, 1, -2]
    tables = tables + [[[0, 0, -2]]] * (max(BOSSES) + 1 - len(tables))
    for b in BOSSES + FLOOR_BOSSES:
        tables[b] = boss
    return tables


def boss_room_map(map_id):
    """/data/map/map_<id>.mid in stage_map's layout: a 16 x 16 room (one cell), ground two tiles
    deep, the tile layers the field draws and empty object layers (loadMap keeps the objects of
    the room left behind where a layer is missing); its boss comes from the stage table."""
    width, height = 16, 16
    ground = [(x, y, 0) for x in range(width) for y in (0, 1)]
    layers = [(0, []), (0, []), (1, ground), (1, []), (1, []), (3, []), (4, []), (2, ground),
              (5, []), (6, []), (7, []), (10, [])]
    b = bytearray(6)
    b += struct.pack("<b", 2)
    b += struct.pack("<hhhh", len(layers), width, height, -2)
    for n, (kind, entries) in enumerate(layers):
        b += struct.pack("<bi", kind, len(entries))
        for x, y, v in entries:
            b += struct.pack("<hhi", x, y, v)
        b += struct.pack("<h", -2 if n < len(layers) - 1 else -1)
    write("/data/map/map_%d.mid" % map_id, b)


def boss_role():
    """A boss's role: 0 idle, 1 walk, 2 attack (frame 3 strikes), 4 death; a 40 x 60 body."""
    anims = [still(0) for _ in range(16)]
    anims[1] = [[3, 1, 0, 0], [3, 1, 0, 0]]
    anims[2] = [[3, 2, 0, 0], [2, 3, 0, 0], [3, 2, 0, 0]]
    anims[4] = [[3, 5, 0, 0] for _ in range(4)]
    body = [[f, -20, -59, 40, 60] for f in range(10)]
    return role_tables(anims, 10, body, [[3, 0, -45, 50, 40]], None)


def rooms_and_bosses():
    """Scene 17's boss rooms (their roominfo, doors and arrows are written by stage_tables) and
    the bosses' roles."""
    for info in BOSS_ROOMS:
        boss_room_map(info[0])
    for b in BOSSES + FLOOR_BOSSES:
        write("/data/role/role_%d.mid" % b, boss_role())
    # Scenes 53 and 54 (startSequence after boss 22 or 27 falls): action 0 plays, then its -6
    # step returns to the field, or after 54 leads to story 9 (MU.10 executeOp).
    for scene in (53, 54):
        write("/data/role/role_%d.mid" % scene, plain_role({0: [[10, 0, 0, 0], [-6, 0, 0, 0]]}))


# ---------------------------------------------------------------- the Twisted Space (issue 14)

# Labels over the ways out (texts[1][0][11][state], BaseCanvas menuTable): 3 the portal to the
# Twisted Space, 10 the training zone, 13..29 the six challenges, 17 the way back to the first stage.
TWISTED_LABELS = {3: "\u626d\u66f2\u7a7a\u95f4", 10: "\u7ec3\u7ea7\u533a", 17: "\u51fa\u53e3",
                  13: "\u6076\u9b54\u901f\u5ea6", 16: "\u7edd\u5883\u72c2\u66b4", 20: "\u9b3c\u9b45\u8fde\u73af",
                  23: "\u6cf0\u5766\u795e\u529b", 26: "\u5b8c\u7f8e\u65e0\u7455", 29: "\u65e0\u9650\u56de\u5eca"}
# Type-8 texts from index 1 (texts[0][0]): event 236, the training zone's "not enough money".
TYPE8_TEXTS = [[hint(236)]]
# Type-9 prompts from index 1 (texts[0][1]): event 201 in a challenge or the training zone ("back
# to the Twisted Space?"), event 202 ("go there?").
CHOICE_TEXTS = [[hint(201)], [hint(202)]]
# Tips 0..5 are the challenge portals' descriptions too (event 235 draws tip vars[122]).
CHALLENGE_TIPS = [[TWISTED_LABELS[s], hint(i)] for i, s in enumerate((13, 16, 20, 23, 26, 29))]
CHALLENGES = (13, 16, 20, 23, 26, 29)
# Rooms per scene for arrow.mid (stage_tables): each challenge has its first room and its arena.
ARROW_ROOMS = dict((s, 2) for s in CHALLENGES)
ARROW_ROOMS[29] = 3
# Maps 20..23, 43 and 44 (below): the challenges' first room (22) has a door on its right to the arena,
# the arena (23) one on its right, which leads somewhere only in stage 29: to its room 2 (map 43).
DOORS.extend([[] for _ in range(44 - len(DOORS))])
DOORS[22] = [0, 0, 8]
DOORS[23] = [1, 0, 8]
# Map 44: stage 29's arena, map 23 with a fourth enemy of kind 19 (sprite id 3), which at every
# tenth floor swaps in the boss row while the others stay away (MU.9 spawnSprite).
DOORS.append([1, 0, 8])


def room_map(map_id, width, layers):
    """/data/map/map_<id>.mid in stage_map's layout: 16 tiles high, ground two tiles deep, the tile
    layers the field draws, the breakables (5) and sprites (6), empty unless given, as each builds
    its room's list afresh (GL.5; a list left out kept the last room's: stage 2's breakable stood
    in the Twisted Space, where a strike at it broke off the game), then the given object layers
    (7 enemies: kind 17 = the first enemy kind; 10 ways out: kind = state + 27)."""
    ground = [(x, y, 0) for x in range(width) for y in (0, 1)]
    layers = [(0, []), (0, []), (1, ground), (1, []), (1, []), (3, []), (4, []), (2, ground), (5, []), (6, [])] + layers
    b = bytearray(6)
    b += struct.pack("<b", 2)
    b += struct.pack("<hhhh", len(layers), width, 16, -2)
    for n, (kind, entries) in enumerate(layers):
        b += struct.pack("<bi", kind, len(entries))
        for x, y, v in entries:
            b += struct.pack("<hhi", x, y, v)
        b += struct.pack("<h", -2 if n < len(layers) - 1 else -1)
    write("/data/map/map_%d.mid" % map_id, b)


def way(x, state):
    return (x, 2, (state + 27) << 3)


def twisted_space():
    """The Twisted Space (scene 3, map 20): the hero arrives at x 6 (MU.5); the way back to the
    first stage (state 17) at x 2, the training zone (10) at x 10 and the six challenges at x 14,
    18 .. 34. The training zone (scene 10, map 21): three enemies and a portal back. Each challenge
    (scenes 13 .. 29): room 0 (map 22) with a portal back and a door on its right into room 1 (map
    23, one cell to the right), the arena: three enemies and a portal, which in 13, 23 and 26 shows
    the result and elsewhere leads back; the challenges differ only in their rule (MU.9, the HUD).
    Stage 29 has a room 2 right of its arena (map 43), whose portal goes on to the next floor (MU.11).
    Roominfo rows {map, cell x, cell y, enemy layer, kind}; the scene images and map modules the
    scenes' groups use (MU.5: sceneGroups, columnOf; GL.5 loadSceneImage)."""
    room_map(20, 40, [(10, [way(2, 17), way(10, 10)] + [way(14 + 4 * i, s) for i, s in enumerate(CHALLENGES)])])
    room_map(21, 32, [(7, [(x, 2, 17 << 3) for x in (14, 20, 26)]), (10, [way(2, 3)])])
    room_map(22, 16, [(10, [way(2, 3)])])
    room_map(23, 32, [(7, [(x, 2, 17 << 3) for x in (12, 18, 24)]), (10, [way(30, 3)])])
    room_map(43, 16, [(10, [way(6, 3)])])
    room_map(44, 32, [(7, [(x, 2, 17 << 3) for x in (12, 18, 24)] + [(21, 2, 19 << 3)]), (10, [way(30, 3)])])
    rooms = {3: [(20, 0, 0, 0, 0)], 10: [(21, 0, 0, 0, 0)]}
    for s in CHALLENGES:
        rooms[s] = [(22, 0, 0, 0, 0), (23, 1, 0, 0, 0)]
    rooms[29][1] = (44, 1, 0, 0, 0)
    rooms[29].append((43, 3, 0, 0, 0))
    for scene, infos in rooms.items():
        o = Out()
        o.s(5 * len(infos))
        for info in infos:
            o.byte(*info)
        write("/data/roominfo/scene_%d_roominfo.mid" % scene, o.b)
    for module in (1, 2, 3):
        o = Out()
        nested(o, [[0, 0, 0, 20, 20], [0, 20, 0, 20, 20]], lambda o, v: o.s(v))
        write("/data/data/mapmodule_%d.mid" % module, o.b)
    for name, cs in ((150, [0x5A3C1E, 0x3C8C3C]), (151, [0x46325A, 0x8C3C8C]), (156, [0x5A3C1E, 0x3C8C3C]),
                     (157, [0x32325A, 0x3C3C8C]), (162, [0x5A3C1E, 0x3C8C3C]), (163, [0x5A1E1E, 0x8C3C3C]),
                     (166, [0x1E1E1E, 0x646464])):
        o = Out()
        o.s(len(cs))
        o.i(*cs)
        write("/data/scene/color_%d.mid" % name, o.b)


# ---------------------------------------------------------------- shop and menus (issue 12)

# Names in texts[1][0] [list][id] the shop and the menus show for what the shop sells (BaseCanvas
# itemIds: a weapon of kind 0 = item 6, potions 16 and 19, the return item 22; its prices are
# BaseCanvas baseValues): 1 weapon kinds, 3 weapon descriptions, 4 item names, 5 item
# descriptions, 8 collection page rows (BaseCanvas collectionRows), 10 weapon kinds collected, 13 magic names.
MENU_NAMES = {
    (1, 0): "\u94c1\u5251",                                   # iron sword
    (1, 2): "\u6b66\u56682",
    (3, 0): "\u63cf\u8ff00",
    (3, 2): "\u63cf\u8ff02",
    (4, 6): "\u94c1\u5251",
    (4, 8): "\u6b66\u56682",                                  # weapon (of kind) 2
    (4, 22): "\u56de\u57ce\u5377\u8f74",                      # return scroll
    (5, 16): "\u63cf\u8ff016",
    (5, 19): "\u63cf\u8ff019",
    (5, 22): "\u63cf\u8ff022",
    (8, 0): "\u6e38\u620f\u65f6\u95f4",                       # play time
    (8, 1): "\u9891\u6b7b\u6740\u654c",                       # near-death kills
    (8, 2): "\u9b54\u6cd5\u6740\u654c",                       # magic kills
    (8, 3): "\u5173\u5361\u89e3\u9501",                       # stages unlocked
    (8, 4): "\u63a2\u7d22\u5ea6",                             # exploration
    (8, 5): "\u6b66\u5668\u6536\u96c6",                       # weapons collected
    (8, 6): "\u9644\u9b54\u6536\u96c6",                       # enchants collected
    (8, 7): "\u5730\u72f1\u5b88\u536b\u51fb\u6740",             # the kills of bosses 24..27, as
    (8, 8): "\u6b32\u671b\u6076\u9b54\u51fb\u6740",             # their pages name them
    (8, 9): "\u6050\u6016\u6b7b\u795e\u51fb\u6740",
    (8, 10): "\u827e\u7c73\u5229\u4e9a\u51fb\u6740",
    (10, 0): "\u94c1\u5251",
    (13, 0): "\u666e\u901a",                                  # plain
    (13, 2): "\u9b54\u6cd52",                                 # magic 2
}


def merchant():
    """Role 32, the merchant (kind 13 in stage_map's type-6 layer): 0 idle, 1 while the hero stands
    at it, 2 the same with a new item in the shop (MU.6), a body box the hero's box must overlap;
    then fire opens the shop (GL updateActions, vars[37])."""
    write("/data/role/role_32.mid", role_tables([still(0), still(1), still(2)], 8,
                                                [[f, -10, -49, 20, 50] for f in range(8)], None, None))


# ---------------------------------------------------------------- stage 2: the trial gate, the blue crystal (issue 13)

# Dialogues 12..14 (texts[2], BaseCanvas eventData 41, 254, 255): fire at the blue crystal, the
# Twisted Space declined in the trial, and asked again after the trial picture.
PURCHASE_DIALOGUES = [[["-1", dialogue(i)]] for i in range(12, 15)]
# Dialogues 15..17 (BaseCanvas eventData 257..259): the sealed object's first three hits (MU.6).
SEAL_DIALOGUES = [[["-1", dialogue(i)]] for i in range(15, 18)]
# Map 24 (stage 2's room) has no door.
DOORS.extend([[] for _ in range(25 - len(DOORS))])


def stage_two():
    """Stage 2 (scene 2, map 24, one room), reached by the first room's way 2 (stage_map): the blue
    crystal (type 6, kind 14: colors[1] = role 42) at x 4, the sealed object (type 5, kind 12;
    sealed only once activated and not bought, MU.6) at x 10, the portal 3 at x 16, whose choice
    asks for the activation purchase while the trial lasts (MU.11), and the way back to the first
    stage (17) at x 28. Role 42, the blue crystal: 0 idle, 1 lit, a body box for the contact (MU.6)."""
    room_map(24, 32, [(5, [(10, 2, 12 << 3)]), (6, [(4, 2, 14 << 3)]), (10, [way(16, 3), way(28, 17)])])
    o = Out()
    o.s(5)
    o.byte(24, 0, 0, 0, 0)
    write("/data/roominfo/scene_2_roominfo.mid", o.b)
    write("/data/role/role_42.mid", role_tables([still(0), still(1)], 8,
                                                [[f, -10, -49, 20, 50] for f in range(8)], None, None))


# ---------------------------------------------------------------- stage 1: its story rooms (issue 20)

# Stage 1 (scene 1) is reached from play by a way out of the first stage: the first room's way
# of state 1 (kind 28) at x 30, right of the enemy (stage_map; BaseCanvas menuTable[1]), whose
# choice (event 202) travels to scene 1, room 0, as way 2 does to stage 2. Its rooms are map 1
# (one cell, doors on both sides, DOORS[1]) in a row, room i at cell (i, 0); stageTable[1] has no
# row, so no boss. The door code (MU checkDoorTransition) plays scene 50 on entering room 5, 51 on
# first leaving it and 52 on entering room 9, which ends in stage 2, room 0 (MU executeOp -6); 52
# plays again until scene 53 (boss 22's fall) sets its flag. Room 0 is map 45, map 1 with a way
# back to the first stage (state 17) at x 2, as stage 2 has.
STAGE_ONE_ROOMS = [(45, 0, 0, 0, 0)] + [(1, i, 0, 0, 0) for i in range(1, 10)]
DOORS.extend([[] for _ in range(45 - len(DOORS))])
DOORS.append([0, 0, 8])
STAGE_ONE_WAY = way(30, 1)
ARROW_ROOMS[1] = len(STAGE_ONE_ROOMS)


def stage_one():
    """Stage 1's roominfo and the roles of scenes 50..52 (startSequence: parts of actions 0 and
    1, of 0 alone in 51): action 0 plays, then its -6 step ends the scene."""
    o = Out()
    o.s(5 * len(STAGE_ONE_ROOMS))
    for info in STAGE_ONE_ROOMS:
        o.byte(*info)
    write("/data/roominfo/scene_1_roominfo.mid", o.b)
    room_map(45, 16, [(10, [way(2, 17)])])
    for scene in (50, 51, 52):
        write("/data/role/role_%d.mid" % scene, plain_role({0: [[10, 0, 0, 0], [-6, 0, 0, 0]]}))


def main():
    for r in range(58):
        write("/data/role/role_%d.mid" % r, plain_role(SPECIAL.get(r), r == 29))
    # Every image-id list starts with image 0, a blank 16x16 placeholder; the menus' list (29)
    # also holds image 1, a blank full-screen panel.
    write("/data/role/image_0.mid", packed(16, 16, (128, 128, 128, 255)))
    write("/data/role/image_1.mid", packed(240, 320, (112, 112, 112, 255)))

    for name in ("/s60/logo_mobile.png", "/s60/01.png", "/s60/02.png"):
        write(name, png(120, 60, (255, 255, 255, 255)))
    for name in ("sign_0", "sign_1", "tui_0", "tui_1", "tui_2", "left", "loading", "right",
                 "0", "1", "2", "3", "4", "5"):
        write("/QQTuiJian/%s.png" % name, png(32, 32, (255, 255, 255, 255)))
    music()

    # Loading tips (readStringArray2): one line per tip index, up to 51 tips; tips 0..5 are also
    # the challenge portals' descriptions (issue 14).
    o = Out()
    nested(o, CHALLENGE_TIPS + [[hint(i)] for i in range(6, 51)], lambda o, v: o.text(v))
    write("/data/data/allString_tips.mid", o.b)
    # The first stage's files; its roles replace the plain ones written above.
    first_stage()
    save_point()
    merchant()
    rooms_and_bosses()
    twisted_space()
    stage_two()
    stage_one()


if __name__ == "__main__":
    main()
