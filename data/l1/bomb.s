\ 9,9,1,1,/bombok.s
< 9,d_l,9,9,false,false
4 炸弹放好了！,1000,false
