#!/usr/bin/env python3
"""Assembles the game's scripts and objective trees.

    python3 tools/gen_scripts.py

reads tools/scripts.txt (the script functions, see README "Scripts") and tools/quests.txt
(the objective tables and quest trees) and writes src/main/resources/res/<n> for every
`resource n` of scripts.txt (140-230) and the `table`/`tree` ids of quests.txt (34-43).
Python 3 standard library only. Errors name the source line.
"""
import os
import re
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
RES = os.path.join(HERE, '..', 'src', 'main', 'resources', 'res')

# Instructions (Renderer)
END, CMD, SET, JUMP, IF, WAIT, CALL, START, RETURN = range(9)
NO_DEST = 255
LOCALS, GLOBALS = 16, 32
CMP = {'==': 0, '!=': 1, '<': 2, '<=': 3, '>': 4, '>=': 5, '&': 6, '!&': 7}
NEGATE = {0: 1, 1: 0, 2: 5, 3: 4, 4: 3, 5: 2, 6: 7, 7: 6}
CALC = {'+': 1, '-': 2, '*': 3, '/': 4, '%': 5, '&': 6, '|': 7}
# Host values (GameScreen.queryValue)
QUERIES = {'faded': 1, 'held': 2, 'pressed': 3}

# Named script commands: name -> (GameScreen.executeCommand number, operand count).
# The operands are those executeCommand reads, in its order.
COMMANDS = {
    'locate': (1, 3),       # id x y: actor to x, y
    'remove': (2, 1),       # id
    'camera': (3, 4),       # id dx dy mode
    'setflags': (4, 2),     # id mask
    'clearflags': (5, 2),   # id mask
    'attr': (6, 3),         # id attribute value
    'data': (7, 1),         # id -> actor's script value
    'state': (8, 2),        # id value (attribute 1)
    'dialog': (9, 4),       # speaker-text text kind mode
    'objtext': (10, 5),     # slot text1 text2 0 0: the objective lines
    'exit': (11, 4),        # link arrival-id companion-a companion-b
    'give': (12, 2),        # item amount
    'panel': (13, 2),       # text channel
    'popup': (14, 4),       # x y text duration
    'addstatus': (15, 1),   # bit
    'delstatus': (16, 1),   # bit
    'endchapter': (17, 0),  # results screen, chapter done
    'area': (18, 6),        # area n a b c d: one record of the area graph
    'sound': (19, 1),       # sound
    'objective2': (20, 2),  # node state: the second objective slot
    'objective': (21, 2),   # node state: the main objective slot
    'pickup': (24, 3),      # id x y
    'hint': (25, 3),        # bit text param
    'endhint': (26, 2),     # bit 0
    'fadeout': (27, 0),
    'fadein': (28, 0),
    'walk': (29, 3),        # id x y (kind 9)
    'music': (30, 2),       # sound loop
    'stopsound': (31, 0),
    'look': (32, 3),        # x y snap
    'page': (33, 1),        # text: full-screen text page
    'enable': (34, 2),      # id on
    'position': (35, 3),    # id x y
    'sequence': (36, 2),    # id value
    'frame': (37, 2),       # id value
    'depth': (38, 2),       # id value
    'link': (40, 2),        # id value
    'dist': (41, 2),        # id1 id2 -> squared distance
    'pan': (42, 3),         # x y duration
    'equip': (43, 1),
    'join': (44, 3),        # id1 id2 link-id
    'form': (45, 1),
    'focus': (46, 2),       # id direction
    'achieve': (48, 1),     # achievement bit
    'event': (49, 1),       # bit
    'unevent': (50, 1),     # bit
    'border': (51, 1),      # on
    'cinema': (52, 1),      # on
    'checkpoint': (53, 0),  # save
    'face': (54, 2),        # id target-id
    'var15': (56, 2),       # id value
}


class SourceError(Exception):
    pass


def number(tok):
    try:
        return int(tok, 0)
    except ValueError:
        return None


def tokens(line):
    return line.split('#', 1)[0].split()


class Assembler:
    def __init__(self):
        self.consts = {}
        self.globals = {}
        self.resources = {}          # id -> [(function id, code bytes)]
        self.functions = {}          # function id -> (resource, source line)
        self.calls = []              # (function id, line) called from code, checked at the end

    # operands -------------------------------------------------------------
    def operand(self, tok, f):
        v = number(tok)
        if v is None and tok in self.consts:
            v = self.consts[tok]
        if v is not None:
            if not -2**31 <= v < 2**31:
                raise SourceError('value out of range: ' + tok)
            return bytes([0]) + struct.pack('>i', v)
        if tok in f['locals']:
            return bytes([1, f['locals'][tok]])
        if tok in self.globals:
            return bytes([2, self.globals[tok]])
        if tok in QUERIES:
            return bytes([3, QUERIES[tok]])
        m = re.fullmatch(r'q(\d+)', tok)
        if m:
            return bytes([3, int(m.group(1))])
        raise SourceError('unknown name: ' + tok)

    def dest(self, tok, f):
        if tok in f['locals']:
            return f['locals'][tok]
        if tok in self.globals:
            return LOCALS + self.globals[tok]
        raise SourceError('not a variable: ' + tok)

    def function_id(self, tok):
        v = number(tok)
        if v is None:
            v = self.consts.get(tok)
        if v is None:
            raise SourceError('not a function id: ' + tok)
        return v

    def cond(self, toks, f):
        """a OP b, or a alone (a != 0): returns (cmp, operand a, operand b)."""
        if len(toks) == 1:
            return CMP['!='], self.operand(toks[0], f), self.operand('0', f)
        if len(toks) != 3 or toks[1] not in CMP:
            raise SourceError('condition must be "a OP b" with OP one of ' + ' '.join(CMP))
        return CMP[toks[1]], self.operand(toks[0], f), self.operand(toks[2], f)

    # code -----------------------------------------------------------------
    def emit_jump_if(self, f, cmp, a, b):
        """IF that jumps when the comparison holds; returns the place of its target to patch."""
        f['code'] += bytes([IF, cmp]) + a + b
        f['code'] += b'\0\0'
        return len(f['code']) - 2

    def emit_jump(self, f, target=0):
        f['code'] += bytes([JUMP]) + struct.pack('>h', target)
        return len(f['code']) - 2

    def patch(self, f, at, target=None):
        if target is None:
            target = len(f['code'])
        f['code'][at:at + 2] = struct.pack('>h', target)

    def emit_cmd(self, f, number_, args, result):
        dest = NO_DEST if result is None else self.dest(result, f)
        if len(args) > 255:
            raise SourceError('too many operands')
        f['code'] += bytes([CMD, number_, dest, len(args)])
        for a in args:
            f['code'] += self.operand(a, f)

    def statement(self, toks, f):
        word = toks[0]
        result = None
        if '->' in toks:
            i = toks.index('->')
            if i != len(toks) - 2:
                raise SourceError('"-> variable" must end the line')
            result = toks[-1]
            toks = toks[:i]
        args = toks[1:]
        blocks = f['blocks']
        if word == 'var':
            for name in args:
                self.local(f, name)
        elif word == 'cmd':
            if not args:
                raise SourceError('cmd needs a command number')
            self.emit_cmd(f, self.function_id(args[0]), args[1:], result)
        elif word in COMMANDS:
            n, count = COMMANDS[word]
            if word == 'area':
                # area A B [C [D [E]]]: area A (its link id) leads to B, C...; the unused places
                # are -1, since the guide's search reads all four.
                if not 2 <= len(args) <= 5:
                    raise SourceError('area takes an area and 1 to 4 neighbours')
                args = [args[0], '4'] + args[1:] + ['-1'] * (5 - len(args))
            elif word == 'objtext' and len(args) in (2, 3):
                # objtext slot text1 [text2]: the two operands executeCommand drops are 0
                args = args + ['-1'] * (3 - len(args)) + ['0', '0']
            if len(args) != count:
                raise SourceError('%s takes %d operands' % (word, count))
            self.emit_cmd(f, n, args, result)
        elif word == 'say':
            # say speaker text: the paged dialog box, then wait for it to close (scripts do not
            # run while a dialog is open, so the wait ends once it is closed).
            if len(args) != 2:
                raise SourceError('say speaker text')
            self.emit_cmd(f, 9, [args[0], args[1], '1', '0'], None)
            f['code'] += bytes([WAIT]) + self.operand('1', f)
        elif word == 'set':
            # set x = a [OP b]
            if len(args) not in (3, 5) or args[1] != '=':
                raise SourceError('set x = a [OP b]')
            how = 0
            b = '0'
            if len(args) == 5:
                if args[3] not in CALC:
                    raise SourceError('operator must be one of ' + ' '.join(CALC))
                how, b = CALC[args[3]], args[4]
            f['code'] += bytes([SET, self.dest(args[0], f), how]) + self.operand(args[2], f) + self.operand(b, f)
        elif word == 'wait':
            if len(args) != 1:
                raise SourceError('wait frames')
            f['code'] += bytes([WAIT]) + self.operand(args[0], f)
        elif word == 'until':
            # until cond: checks once a frame until it holds
            top = len(f['code'])
            cmp, a, b = self.cond(args, f)
            out = self.emit_jump_if(f, cmp, a, b)
            f['code'] += bytes([WAIT]) + self.operand('1', f)
            self.emit_jump(f, top)
            self.patch(f, out)
        elif word in ('call', 'start'):
            if not args:
                raise SourceError(word + ' function args...')
            fid = self.function_id(args[0])
            self.calls.append((fid, f['line']))
            if len(args) - 1 > LOCALS:
                raise SourceError('too many arguments')
            if word == 'call':
                dest = NO_DEST if result is None else self.dest(result, f)
                f['code'] += bytes([CALL]) + struct.pack('>h', fid) + bytes([dest, len(args) - 1])
            else:
                f['code'] += bytes([START]) + struct.pack('>h', fid) + bytes([len(args) - 1])
            for a in args[1:]:
                f['code'] += self.operand(a, f)
        elif word == 'return':
            f['code'] += bytes([RETURN]) + self.operand(args[0] if args else '0', f)
        elif word == 'if':
            cmp, a, b = self.cond(args, f)
            at = self.emit_jump_if(f, NEGATE[cmp], a, b)
            blocks.append({'kind': 'if', 'patch': at})
        elif word == 'else':
            if not blocks or blocks[-1]['kind'] != 'if':
                raise SourceError('else without if')
            blk = blocks[-1]
            at = self.emit_jump(f)
            self.patch(f, blk['patch'])
            blk['patch'] = at
            blk['kind'] = 'else'
        elif word == 'while':
            top = len(f['code'])
            cmp, a, b = self.cond(args, f)
            at = self.emit_jump_if(f, NEGATE[cmp], a, b)
            blocks.append({'kind': 'loop', 'top': top, 'breaks': [at]})
        elif word == 'loop':
            blocks.append({'kind': 'loop', 'top': len(f['code']), 'breaks': []})
        elif word == 'break':
            loops = [b for b in blocks if b['kind'] == 'loop']
            if not loops:
                raise SourceError('break outside a loop')
            loops[-1]['breaks'].append(self.emit_jump(f))
        elif word == 'end':
            if not blocks:
                # end of the function
                f['code'] += bytes([END])
                return 'done'
            blk = blocks.pop()
            if blk['kind'] == 'loop':
                self.emit_jump(f, blk['top'])
                for at in blk['breaks']:
                    self.patch(f, at)
            else:
                self.patch(f, blk['patch'])
        else:
            raise SourceError('unknown statement: ' + word)
        return None

    def local(self, f, name):
        if name in f['locals']:
            raise SourceError('variable defined twice: ' + name)
        if len(f['locals']) >= LOCALS:
            raise SourceError('more than %d variables' % LOCALS)
        f['locals'][name] = len(f['locals'])

    def parse(self, path):
        resource = None
        f = None
        for lineno, raw in enumerate(open(path, encoding='utf-8'), 1):
            toks = tokens(raw)
            if not toks:
                continue
            where = '%s:%d: ' % (os.path.basename(path), lineno)
            try:
                if f is not None:
                    f['line'] = where
                    if self.statement(toks, f) == 'done':
                        code = bytes(f['code'])
                        if len(code) > 32767:
                            raise SourceError('function too long')
                        self.resources[resource].append((f['id'], code))
                        f = None
                    continue
                word, args = toks[0], toks[1:]
                if word == 'const':
                    if len(args) != 2 or number(args[1]) is None:
                        raise SourceError('const NAME number')
                    self.consts[args[0]] = number(args[1])
                elif word == 'global':
                    for name in args:
                        if len(self.globals) >= GLOBALS:
                            raise SourceError('more than %d globals' % GLOBALS)
                        self.globals[name] = len(self.globals)
                elif word == 'resource':
                    resource = number(args[0]) if len(args) == 1 else None
                    if resource is None or not 140 <= resource <= 230:
                        raise SourceError('resource id must be 140..230')
                    if resource in self.resources:
                        raise SourceError('resource %d given twice' % resource)
                    self.resources[resource] = []
                elif word == 'func':
                    if resource is None:
                        raise SourceError('func before any resource')
                    fid = self.function_id(args[0]) if args else None
                    if fid is None or not -32768 <= fid < 32768:
                        raise SourceError('func ID params...')
                    if fid in self.functions:
                        raise SourceError('function %d defined twice (first at %s)' % (fid, self.functions[fid][1]))
                    self.functions[fid] = (resource, where)
                    f = {'id': fid, 'code': bytearray(), 'locals': {}, 'blocks': [], 'line': where}
                    for name in args[1:]:
                        self.local(f, name)
                else:
                    raise SourceError('expected const, global, resource or func, not ' + word)
            except SourceError as e:
                sys.exit(where + str(e))
        if f is not None:
            sys.exit('%s: function %d has no end' % (path, f['id']))
        for fid, where in self.calls:
            if fid not in self.functions:
                sys.exit(where + 'no function %d' % fid)

    def write(self):
        for rid, funcs in sorted(self.resources.items()):
            out = struct.pack('>hH', rid, len(funcs))
            for fid, code in funcs:
                out += struct.pack('>hH', fid, len(code)) + code
            with open(os.path.join(RES, str(rid)), 'wb') as fh:
                fh.write(out)


# Objective trees -------------------------------------------------------------

class Node:
    def __init__(self, nid, ntype, state, where):
        self.id, self.type, self.state, self.where = nid, ntype, state, where
        self.scripts = []        # (cmd, a, b)
        self.transitions = {}    # state -> [(cmd, a, b)]
        self.children = []

    def encode(self):
        """Header of 9 shorts, script triples, transition entries, then the children."""
        body = []
        for t in self.scripts:
            body += t
        trans = []
        for st in sorted(self.transitions):
            triples = [v for t in self.transitions[st] for v in t]
            trans += [st, 2 + len(triples)] + triples
        kids = []
        for i, c in enumerate(self.children):
            enc = c.encode()
            if i + 1 < len(self.children):
                enc[8] = len(enc)        # offset to the next sibling
            kids += enc
        header_len = 9
        script_off = header_len if self.scripts else 0
        trans_off = header_len + len(body) if trans else 0
        child_off = header_len + len(body) + len(trans) if kids else 0
        head = [self.id, self.state, self.type, trans_off, child_off, script_off,
                len(self.scripts), 0, 0]
        return head + body + trans + kids


def parse_quests(path, asm):
    chapters = []
    chapter = None
    stack = []
    for lineno, raw in enumerate(open(path, encoding='utf-8'), 1):
        toks = tokens(raw)
        if not toks:
            continue
        where = '%s:%d: ' % (os.path.basename(path), lineno)

        def num(tok):
            v = number(tok)
            if v is None:
                v = asm.consts.get(tok)
            if v is None:
                sys.exit(where + 'not a number: ' + tok)
            return v

        word, args = toks[0], toks[1:]
        if word == 'const':
            asm.consts[args[0]] = num(args[1])
        elif word == 'chapter':
            # chapter N table ID tree ID
            if len(args) != 5 or args[1] != 'table' or args[3] != 'tree':
                sys.exit(where + 'chapter N table ID tree ID')
            chapter = {'n': num(args[0]), 'table': num(args[2]), 'tree': num(args[4]),
                       'places': [], 'roots': []}
            chapters.append(chapter)
            stack = []
        elif chapter is None:
            sys.exit(where + 'expected chapter')
        elif word == 'place':
            # place NODE AREA X Y: the guide's goal for objective NODE
            if len(args) != 4:
                sys.exit(where + 'place NODE AREA X Y')
            chapter['places'].append([num(a) for a in args])
        elif word == 'node':
            # node ID type T [state S]
            if len(args) not in (3, 5) or args[1] != 'type' or (len(args) == 5 and args[3] != 'state'):
                sys.exit(where + 'node ID type T [state S]')
            n = Node(num(args[0]), num(args[2]), num(args[4]) if len(args) == 5 else 0, where)
            (stack[-1].children if stack else chapter['roots']).append(n)
            stack.append(n)
        elif word == 'end':
            if not stack:
                sys.exit(where + 'end without node')
            stack.pop()
        elif not stack:
            sys.exit(where + word + ' outside a node')
        elif word == 'need':
            # need ELEMENT COUNT: a condition (4, element, count)
            stack[-1].scripts.append((4, num(args[0]), num(args[1]) if len(args) > 1 else 1))
        elif word == 'do':
            # do FUNCTION ARG: (6, f, arg), called when the objective is activated
            asm.calls.append((num(args[0]), where))
            stack[-1].scripts.append((6, num(args[0]), num(args[1]) if len(args) > 1 else 0))
        elif word == 'on':
            # on STATE run FUNCTION ARG | on STATE trigger KEY FUNCTION
            if len(args) == 4 and args[1] == 'run':
                asm.calls.append((num(args[2]), where))
                t = (3, num(args[2]), num(args[3]))
            elif len(args) == 4 and args[1] == 'trigger':
                asm.calls.append((num(args[3]), where))
                t = (5, num(args[2]), num(args[3]))
            else:
                sys.exit(where + 'on STATE run FUNCTION ARG | on STATE trigger KEY FUNCTION')
            stack[-1].transitions.setdefault(num(args[0]), []).append(t)
        else:
            sys.exit(where + 'unknown: ' + word)
    if stack:
        sys.exit(path + ': node without end')
    return chapters


def check_tree(ch):
    ids = set()

    def walk(n):
        if n.id in ids:
            sys.exit('%snode id %d used twice in chapter %d' % (n.where, n.id, ch['n']))
        ids.add(n.id)
        for c in n.children:
            walk(c)
    for r in ch['roots']:
        walk(r)
    for p in ch['places']:
        if p[0] not in ids:
            sys.exit('chapter %d: place for node %d, which is not in the tree' % (ch['n'], p[0]))
    if len(ch['places']) > 20:
        sys.exit('chapter %d: more than 20 places (objectivePlaces holds 20)' % ch['n'])


def write_quests(chapters):
    for ch in chapters:
        check_tree(ch)
        data = []
        for i, r in enumerate(ch['roots']):
            enc = r.encode()
            if i + 1 < len(ch['roots']):
                enc[8] = len(enc)
            data += enc
        with open(os.path.join(RES, str(ch['tree'])), 'wb') as fh:
            fh.write(struct.pack('>%dh' % len(data), *data))
        with open(os.path.join(RES, str(ch['table'])), 'wb') as fh:
            for key, area, x, y in ch['places']:
                fh.write(struct.pack('>hBhh', key, area, x, y))


def main():
    asm = Assembler()
    asm.parse(os.path.join(HERE, 'scripts.txt'))
    chapters = parse_quests(os.path.join(HERE, 'quests.txt'), asm)
    for fid, where in asm.calls:
        if fid not in asm.functions:
            sys.exit(where + 'no function %d' % fid)
    asm.write()
    write_quests(chapters)
    print('scripts: %d functions in resources %s; quests: %d chapters' % (
        len(asm.functions), ' '.join(str(r) for r in sorted(asm.resources)), len(chapters)))


if __name__ == '__main__':
    main()
