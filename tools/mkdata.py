#!/usr/bin/env python3
# Writes the game's data files x.bin, city.bin, quest.bin and mask.bin into src/main/resources, in
# the formats Game's loaders read (loadMainData, loadCityData, loadQuestData, loadMaskData).
# The content is plain made-up game data; run again after changing it: python3 tools/mkdata.py
import os, struct

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')


def u8(*v): return bytes(x & 0xff for x in v)
def u16(v): return struct.pack('>H', v)
def chars(s): return s.encode('utf-16-be')
def string(s): return u8(len(s)) + chars(s)              # readString: length, then UTF-16 chars
def two(s): assert len(s) == 2, s; return chars(s)      # readChars(2)
def save(name, body):                                    # loadResource: 2-byte length first
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(u16(len(body)) + body)


# ---- x.bin -------------------------------------------------------------------------------------
# 9 item groups: count and 2-character name. Group 1 holds the materials that group 2 is made
# from, groups 3 to 6 the weapons of the four suits, group 7 the armour.
GROUPS = [('杂物', ['干粮', '药丸']),
          ('材料', ['木料', '铁块', '布匹', '皮革', '草药', '丝线', '石料', '竹子', '麻绳', '铜片']),
          ('制品', ['木剑', '布衣']),
          ('刀具', ['柴刀']), ('剑器', ['铁剑']), ('棍棒', ['木棍']), ('暗器', ['飞镖']),
          ('护甲', ['皮甲']), ('宝物', ['玉佩'])]
ITEMS = [n for g in GROUPS for n in g[1]]
# price (tenths), bonus, description per item, in the order above
ITEM_DATA = {'干粮': (30, 0), '药丸': (120, 20), '铁剑': (800, 10), '皮甲': (600, 10), '玉佩': (2000, 0)}
x = b''
for name, items in GROUPS:
    x += u8(len(items)) + two(name)
for n in ITEMS:
    price, bonus = ITEM_DATA.get(n, (50, 5))
    x += u16(price) + string(n) + u8(bonus) + string(n + '一件')

# people: the first six are the protagonists of levels 0 to 5 (0 and 5 get a random home city);
# 6 and 7 are townsfolk; entry 8 is past characterCount (its relation slot keeps the average)
PEOPLE = [('阿福', [0, 1]), ('小梅', [2]), ('大壮', [3]), ('老张', [4, 5]), ('阿香', [6]),
          ('王五', [7]), ('掌柜', [8, 9]), ('师父', [10, 22, 25]), ('路人', [])]
CHARACTERS = 8
x += u8(len(PEOPLE), CHARACTERS)
for j, (name, hand) in enumerate(PEOPLE):
    x += u8(len(hand) | len(name) << 4) + chars(name)
    x += u8(40)                       # stat 1 (kept doubled)
    x += u8(0x55)                     # stat 2 = 110, stats 3 and 4 = 30
    x += u8(0b01100100 if j != 7 else 0xff)  # stats 5 to 8: 30, 60, 30, 0 (the master: 90 each)
    x += u8(50, 0 if j < CHARACTERS else 3)  # stat 9 (50 is 0), stat 10: abilities or picture
    x += u8(*hand) + string(name + '，城中人。')

# special cards of category 3: flags (bits 3-7), value-1 (bits 0-2); bits 0-4, name length.
# Cards 0 to 21 score their value and belong to one suit (flag 1 << suit); 22 to 29 are the
# effect cards (flag 16) that the duel's effects holds.
CARDS = ['天时', '地利', '人和', '顺风', '逆风', '借势', '虚招', '实招', '连环', '回马', '藏锋',
         '破势', '听风', '观火', '引蛇', '惊鸿', '落雁', '飞燕', '游龙', '猛虎', '守拙', '无常',
         '坐山', '夺魁', '借力', '翻倍', '百变', '加倍', '同归', '釜底']
x += u8(len(CARDS))
for i, n in enumerate(CARDS):
    flags = 0x10 if i >= 22 else 1 << (i % 4)
    x += u8(flags << 3 | i % 8) + u8(i % 32 | len(n) << 5) + chars(n) + string(n + '之牌')
# 12 name/text pairs (4-character names)
for i in range(12):
    x += chars('名号' + '一二三四五六七八九十甲乙'[i] + '号') + string('第%d个名号' % (i + 1))
# 13 two-character labels; 3 to 8 name the six skills of stats 3 to 8
x += b''.join(two(s) for s in ['身体', '体力', '名声', '拳脚', '身法', '刀法', '剑法', '棍法', '暗器', '学问', '口才', '运气', '年纪'])
# personOptions: person, option, least relation
x += u8(1) + u8(3, 14, 0)
# placeOptions: card, option (the market offers trade, the gym training)
x += u8(2) + u8(1, 18, 3, 6)
# alwaysOptions: talk, chat, duel
x += u8(3) + u8(1, 2, 3)
# specialPlaces: class and card pairs that lead to a special card (state 50)
x += u8(2) + u8(1, 2)
# personGroups: groups of people for random picks
x += u8(2) + u8(3, 1, 2, 3) + u8(3, 4, 5, 6)
# startMorale: level, person, starting relation
x += u8(2) + u8(0, 7, 50, 1, 3, 40)
# 8 abilities: name and description
for s in ['神力', '轻功', '巧手', '识货', '医术', '理财', '砍价', '聚财']:
    x += two(s) + string(s + '之能')
# branchTable: item groups for random items (count, then relative item ids)
ig = u8(2, 0, 1, 3, 2, 3, 4)
x += u16(len(ig)) + ig
# protagonistData: per level 13 stat bytes at level*14 (byte 0 shared with the previous level's
# second card) and two starting cards; ages at 85+level; at 93 the table of dateChars
s = bytearray(93)
for level in range(6):
    o = level * 14
    # the prologue's protagonist has 30 health, so that its duel (chips start from the weaker
    # side's health, bets are 10) ends within the scripted draws of scriptedRanks
    s[o + 1:o + 13] = bytes([80, 30 if level == 0 else 100, 30, 30, 30, 30, 30, 0, 50, 0, 40, (15, 1, 2, 3, 5, 15)[level]])
    s[o + 13] = level
    s[o + 14] = 12 + level
    s[85 + level] = 16 + level
table = ['' for i in range(57)] + ['一二三四五六七八九十冬腊初十廿', '子丑寅卯辰巳午未申酉戌亥']
s = bytes(s) + u8(len(table)) + bytes(7 * len(table)) + b''.join(string(t) for t in table)
x += u16(len(s)) + s
# actions: time cost (ticks, 12 a day) and 2-character name
ACTIONS = [(0, '返回'), (1, '交谈'), (1, '闲聊'), (2, '比试'), (0, '状态'), (2, '探访'),
           (6, '学艺'), (2, '打工'), (2, '读书'), (2, '游玩'), (2, '拜访'), (3, '行医'),
           (2, '赏景'), (2, '听曲'), (2, '喝茶'), (0, '存档'), (0, '休息'), (12, '出行'),
           (1, '买卖'), (2, '垂钓'), (2, '打猎'), (2, '采药'), (2, '练功'), (24, '乘船'),
           (2, '问路'), (0, '归天'), (2, '闲逛')]
x += u8(len(ACTIONS)) + b''.join(u8(c) + two(n) for c, n in ACTIONS)
# recipes: per item of group 2, ten counts of group 1 materials needed to make it
f = u8(1, 0, 0, 0, 0, 0, 0, 1, 0, 0) + u8(0, 0, 2, 0, 0, 1, 0, 0, 0, 0)
x += u16(len(f)) + f
x += u16(0)                           # bufferQ
save('x.bin', x)

# ---- city.bin ----------------------------------------------------------------------------------
# 15 cities (sides of the map): name, picture, two unused bytes, price base, tied item (-1 none)
CITIES = ['京城', '江南', '塞北', '海港', '蜀中', '岭南', '关中', '中原',
          '山村', '古寺', '渡口', '沙漠', '雪山', '荒原', '仙岛']
c = u8(len(CITIES))
for i, n in enumerate(CITIES):
    c += two(n) + u8(i % 8, 0, 0, 100, 1 if i == 0 else -1)
# places (cards): name and picture
PLACES = ['住宅', '市集', '茶馆', '武馆', '码头']
c += u8(len(PLACES)) + b''.join(u8(len(n) << 4 | i) + chars(n) for i, n in enumerate(PLACES))
# per city, its cards and per card the people there with their chance; negative ids are actions
def city(i):
    # slot 1 is the residential card 0, where a protagonist of a fixed city lives (class 15
    # protagonists get their home put there by loadProtagonist)
    home = {1: [(1, 100)], 2: [(2, 100)], 3: [(3, 100)], 5: [(4, 100)]}.get(i, [])
    cards = [(1, [(6, 100)]), (0, home + [(5, 80)]), (2, [(1, 90), (2, 90), (3, 100)]), (3, [(7, 100), (5, 60)])]
    if i == 3:
        cards.append((4, [(-24, 100)]))
    if i == 14:
        cards = [(4, [(-24, 100)]), (0, [(4, 100)]), (2, [(3, 100)])]
    return cards
cs = [city(i) for i in range(len(CITIES))]
c += b''.join(u8(len(k)) for k in cs)
c += b''.join(u8(*[card for card, _ in k]) for k in cs)
c += b''.join(u8(*[len(p) for _, p in k]) for k in cs)
c += b''.join(u8(*[b for _, p in k for pair in p for b in pair]) for k in cs)
save('city.bin', c)

# ---- mask.bin ----------------------------------------------------------------------------------
# city positions on the map; links in both directions between neighbours, each with the path
# drawn for it: start x, y, then the number of steps and two bits a step (bit 0 +1/-1, bit 1 x/y)
POS = [(88, 60), (100, 120), (80, 30), (130, 100), (50, 110), (110, 160), (60, 70), (88, 90),
       (40, 150), (140, 60), (120, 130), (30, 40), (150, 30), (20, 180), (160, 160)]
EDGES = [(0, 7), (0, 2), (0, 6), (7, 1), (7, 4), (1, 5), (1, 3), (3, 10), (3, 9), (4, 8),
         (5, 13), (6, 11), (9, 12), (3, 14)]
paths, links = b'', b''
for a, b in EDGES + [(b, a) for a, b in EDGES]:
    (ax, ay), (bx, by) = POS[a], POS[b]
    steps, bits, x0, y0 = 0, 0, ax, ay
    while steps < 6 and (x0, y0) != (bx, by):
        if abs(bx - x0) >= abs(by - y0):
            bits |= (3 if bx > x0 else 2) << 2 * steps; x0 += 1 if bx > x0 else -1
        else:
            bits |= (1 if by > y0 else 0) << 2 * steps; y0 += 1 if by > y0 else -1
        steps += 1
    paths += u8(ax, ay, max(steps - 1, 0) << 4 | bits >> 8, bits)
    links += u8(a << 4 | b, 0, 0, 0)
m = u8(len(links) // 4) + paths + b''.join(u8(*p) for p in POS) + links
save('mask.bin', m)

# ---- quest.bin ---------------------------------------------------------------------------------
# Each script: condition bytes (triggerScript), command bytes (runScript) and its texts.
def say(who, t): return u8(0xf0, who, t)          # speech of a person (0 is the player)
def choice(t): return u8(0x90, t)                  # question|answers; first listed -> true
def page(t): return u8(0x23, t)                    # text shown three lines a page (state 88)
def jump_unless(to): return u8(0x26, to)           # jump to a body offset when the answer was no
def money(v): return u8(0xb0, v >> 16, v >> 8, v) # tenths of a tael
def item(op, i): return u8(0x50 | op, i)           # 0 add, 1 remove, 2 check
def stat(s, d): return u8(0x30 | s, d)
def morale(p, d): return u8(0xb1, p, d)
def relate(city, slot, who, chance): return u8(0xc0 | chance // 7, city << 4 | slot, who)
def spot(city, slot, hide): return u8(0xe0 | hide, city << 4 | slot)
def wait(ticks): return u8(0xd0 | ticks >> 16, ticks >> 8, ticks)
def move(city, slot): return u8(0x60, city << 4 | slot)
def duel(who): return u8(0x40, who)
ITEM, CARD = CHARACTERS + 26, CHARACTERS + 26 + len(ITEMS)

YES = (say(0, 2) + money(500) + item(0, ITEM) + stat(3, 5) + morale(0x80, 5) + wait(12) + page(3)
       + u8(0x58, 0) + item(0, CHARACTERS + 6) + item(0, CARD + len(CARDS)) + u8(0x20))
SCRIPTS = [
    # 0: the prologue at level 0: the master greets the player and a duel follows
    (u8(0x20), say(7, 0) + say(0, 1) + duel(7) + say(7, 2),
     ['你终于来了，先和我比试一场。', '是，师父！', '不错，去城里闯一闯吧。']),
    # 1: a welcome for every other protagonist
    (u8(0x60), say(0, 0), ['新的一天开始了。']),
    # 2: talking with someone (variable 0, the person chosen) at the teahouse: a choice, money,
    # an item, a stat, relations, time, a page, and the person, an ability and a title known
    (u8(0x70, 1, 0x02),
     say(0x80, 0) + choice(1) + jump_unless(len(YES) + 7) + YES + say(0x80, 4),
     ['年轻人，有何贵干？', '帮我送一封信好吗？|好|不了', '愿意效劳。',
      '你把信送到了城东，老张很高兴，又托你下次再来。这封信写了很多家常话，你看了一路，天也黑了。',
      '那就算了。']),
    # 3: talking with someone at the gym: an item check and loss, places and a trip to another city
    (u8(0x70, 1, 0x03),
     say(0x80, 0) + item(2, ITEM) + jump_unless(21) + item(1, ITEM) + say(0x80, 1)
     + relate(7, 2, 1, 70) + spot(7, 3, 0) + u8(0x72, 3) + move(7, 2),
     ['我饿了，你有干粮吗？', '谢谢你，我们去中原的茶馆吧。']),
    # 4: with no health left the only option is 25: the player comes round at home
    (u8(0x70, 25), say(0, 0) + stat(2, 50) + wait(12), ['你倒下了，醒来时已是次日。']),
]
assert len(SCRIPTS[3][1]) == 21
q = u8(len(SCRIPTS), 2)                               # scripts below 2 run once
q += b''.join(u8(len(t)) for _, _, t in SCRIPTS)
for cond, body, texts in SCRIPTS:
    q += u8(len(cond)) + cond + u8(len(body)) + body + b''.join(string(t) for t in texts)
save('quest.bin', q)
