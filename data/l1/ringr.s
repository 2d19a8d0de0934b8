9 ctr=1
l 1
a
