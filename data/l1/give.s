1 伙伴甲,送你几样东西，我们也和你一起走。
9 R1=0
O 2,true
O 21,true
O 30,true
N 0,0,true
N 1,4,false
N 2,1,false
d 1,true
d 2,true
r 1
4 接到新任务（见任务栏）。,1500,false
a
