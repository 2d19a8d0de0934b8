r 0
M /l1.pak
6 /m1.s
