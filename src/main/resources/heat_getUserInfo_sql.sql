select * from t_userinfo where {condition}
