e 2,6,7
f true,5,1
4 随机遇敌：开,1500,false
