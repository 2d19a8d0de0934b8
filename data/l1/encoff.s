f false,0,0
4 随机遇敌：关,1500,false
