INSERT INTO demo_block_domain (domain_id, domain_name, domain_block, is_social) VALUES (1, 'facebook.com', 1, 1);
INSERT INTO demo_block_domain (domain_id, domain_name, domain_block, is_social) VALUES (3, 'tiktok.com', 1, 1);
INSERT INTO demo_block_domain (domain_id, domain_name, domain_block, is_social) VALUES (101, 'casino.example.com', 1, 0);
INSERT INTO demo_block_domain (domain_id, domain_name, domain_block, is_social) VALUES (102, 'games.example.com', 0, 0);
