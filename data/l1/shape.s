5 0,true
5 1,true
5 2,true
9 R1=2
5 4,true
a
4 已解锁：#变身 *变回 8换人。,3000,false
