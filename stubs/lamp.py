#!/usr/bin/env python3
"""Stand-in for the RGB lamp, a device: opens a pseudo-terminal, links its port at the path
given on the command line, and prints each 4-byte command it receives (255, r, g, b) as numbers.
Lines typed on its standard input go out on the port, as bytes the lamp sends back.
Use: python3 stubs/lamp.py /tmp/lamp"""
import os, pty, select, sys, tty

master, slave = pty.openpty()
tty.setraw(slave)
link = sys.argv[1]
if os.path.lexists(link):
    os.remove(link)
os.symlink(os.ttyname(slave), link)
print("lamp on " + link, flush=True)
inputs, frame = [master, sys.stdin], []
while True:
    for source in select.select(inputs, [], [])[0]:
        if source is master:
            for byte in os.read(master, 1024):
                if byte == 255:
                    frame = []
                frame.append(byte)
                if len(frame) == 4 and frame[0] == 255:
                    print(*frame, flush=True)
        else:
            line = sys.stdin.readline()
            if line:
                os.write(master, line.encode())
            else:
                inputs.remove(sys.stdin)
