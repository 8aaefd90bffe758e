-- Stand-in for the host platform (kd.bos.*): schema of the in-memory database (the parameter table of the inventory module).
CREATE TABLE IF NOT EXISTS t_im_invdbparam (fkey VARCHAR(100), fvalue VARCHAR(255));
