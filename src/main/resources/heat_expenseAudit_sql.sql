select id from t_handplan where {condition}
