#!/usr/bin/env python3
"""Swaps the ids of two resource types in the resources.arsc of an apk built by aapt.

Debian's aapt (aapt1) always gives type id 1 to attr, while the committed R.java gives it to anim
(R.anim.rotate_infinite is 0x7f010000). public.xml therefore builds anim as type 2, and this
script swaps the two afterwards: the type chunks' ids and the two names in the type string pool.

Usage: arsc_swap_types.py APK TYPE_ID_A TYPE_ID_B
"""
import struct
import sys
import zipfile

RES_STRING_POOL_TYPE, RES_TABLE_PACKAGE_TYPE = 0x0001, 0x0200
RES_TABLE_TYPE_TYPE, RES_TABLE_TYPE_SPEC_TYPE = 0x0201, 0x0202


def swap_types(arsc, a, b):
    data = bytearray(arsc)
    _, table_header_size, _ = struct.unpack_from('<HHI', data, 0)
    pos = table_header_size
    while pos < len(data):
        chunk_type, header_size, size = struct.unpack_from('<HHI', data, pos)
        if chunk_type == RES_TABLE_PACKAGE_TYPE:
            # ResTable_package: header, id, name[128] (UTF-16), typeStrings offset, ...
            type_strings = pos + struct.unpack_from('<I', data, pos + 12 + 256)[0]
            # ResStringPool_header: header, stringCount, styleCount, flags, stringsStart, stylesStart
            pool_header_size = struct.unpack_from('<H', data, type_strings + 2)[0]
            offsets = type_strings + pool_header_size
            off_a, off_b = offsets + 4 * (a - 1), offsets + 4 * (b - 1)
            str_a, str_b = data[off_a:off_a + 4], data[off_b:off_b + 4]
            data[off_a:off_a + 4], data[off_b:off_b + 4] = str_b, str_a
            inner = pos + header_size
            while inner < pos + size:
                inner_type, _, inner_size = struct.unpack_from('<HHI', data, inner)
                if inner_type in (RES_TABLE_TYPE_TYPE, RES_TABLE_TYPE_SPEC_TYPE):
                    type_id = data[inner + 8]
                    data[inner + 8] = b if type_id == a else a if type_id == b else type_id
                inner += inner_size
        pos += size
    return bytes(data)


def main(apk, a, b):
    with zipfile.ZipFile(apk) as source:
        entries = [(info, source.read(info)) for info in source.infolist()]
    with zipfile.ZipFile(apk, 'w') as target:
        for info, content in entries:
            if info.filename == 'resources.arsc':
                content = swap_types(content, a, b)
            target.writestr(info, content)


if __name__ == '__main__':
    main(sys.argv[1], int(sys.argv[2]), int(sys.argv[3]))
