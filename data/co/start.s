r 0
N 0,2,false
M /l1.pak
6 /m1.s
