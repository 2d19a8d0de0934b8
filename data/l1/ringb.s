9 ctr=1
l 3
a
