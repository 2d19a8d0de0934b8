8 show=0
8 ctr=0
