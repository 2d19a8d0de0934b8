9 ctr=1
l 2
a
