#!/usr/bin/env python3
"""Writes the placeholder firmware packages of src/main/res/raw (run from the project's root).

BLDFU hands the DFU library android.resource://<package>/raw/<name>, <name> being the firmware
resource of a device's type (BLDFU.resourceNameFor). Each package is a Nordic DFU zip as the
library reads it: manifest.json naming an application image and its init packet. They carry no
firmware: the image is one word of zeros; the init packet is a Nordic init command (protobuf:
Packet.command {op_code INIT, init {fw_version, type APPLICATION, app_size}}) whose fw_version is
the version devices_version.json lists for the name, major << 16 | minor << 8 | build. The BLE
stand-in (stubs/ble, DfuTarget) reads the version and size back from it.

  python3 build/firmware.py lrniv lrpc ...
"""
import json
import os
import sys
import zipfile

RAW = os.path.join("src", "main", "res", "raw")


def varint(value):
    out = bytearray()
    while True:
        byte = value & 0x7F
        value >>= 7
        if value:
            out.append(byte | 0x80)
        else:
            out.append(byte)
            return bytes(out)


def field(number, wire, payload):
    key = varint(number << 3 | wire)
    if wire == 0:
        return key + varint(payload)
    return key + varint(len(payload)) + payload


def init_packet(version, size):
    major, minor, build = (int(part) for part in version.split("."))
    init = field(1, 0, major << 16 | minor << 8 | build) + field(4, 0, 0) + field(8, 0, size)
    command = field(1, 0, 1) + field(2, 2, init)
    return field(1, 2, command)


def main(names):
    with open(os.path.join(RAW, "devices_version.json")) as listed:
        versions = json.load(listed)
    for name in names:
        image = bytes(4)
        manifest = {"manifest": {"application": {"bin_file": name + ".bin", "dat_file": name + ".dat"}}}
        path = os.path.join(RAW, name + ".zip")
        with zipfile.ZipFile(path, "w", zipfile.ZIP_STORED) as package:
            for entry, data in ((name + ".bin", image),
                                (name + ".dat", init_packet(versions[name]["availableUpdateVersion"], len(image))),
                                ("manifest.json", json.dumps(manifest).encode())):
                info = zipfile.ZipInfo(entry, date_time=(2024, 1, 1, 0, 0, 0))
                package.writestr(info, data)
        print(path, os.path.getsize(path), "bytes")


if __name__ == "__main__":
    main(sys.argv[1:])
